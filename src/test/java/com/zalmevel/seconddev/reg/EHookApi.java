/*
 * Marks the whole class with @WeaHookApi; submit and approve both have empty bodies.
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.context.annotation.WeaHookApi;

@WeaHookApi(code = "loomtest_e_api", module = "meeting", desc = "e api")
public class EHookApi {
    public void submit() {
    }

    public void approve() {
    }
}
