/*
 * @WeaHookApi is on reject alone and other stays unmarked; both methods have empty bodies.
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.context.annotation.WeaHookApi;

public class EHookApiMethod {
    @WeaHookApi(code = "loomtest_e_api_m", module = "meeting")
    public void reject() {
    }

    public void other() {
    }
}
