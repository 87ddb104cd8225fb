/*
 * Runs for code loomtest_e_code at order 1, with tenantKeys t1 and logging off. It answers success
 * with "first:" followed by the app name read from the request's app info, so the answer shows
 * which app sent the request.
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.context.annotation.WeaHookExec;
import com.zalmevel.loom.context.domain.WeaHookRequest;
import com.zalmevel.loom.context.domain.WeaHookResponse;
import com.zalmevel.loom.context.register.RegHookEvent;

@WeaHookExec(code = "loomtest_e_code", order = 1, tenantKeys = {"t1"}, enableLog = false)
public class EWeaHookFirst extends RegHookEvent {
    @Override
    public WeaHookResponse handle(WeaHookRequest request, WeaHookResponse response) {
        return response.success("first:" + request.getAppInfo().getAppName());
    }
}
