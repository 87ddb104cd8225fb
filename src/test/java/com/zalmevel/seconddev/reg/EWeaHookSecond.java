/*
 * Order 2 handler for loomtest_e_code, registered through @WeaHookReg without a sync setting. It
 * answers success with the fixed text "second".
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.context.annotation.WeaHookReg;
import com.zalmevel.loom.context.domain.WeaHookRequest;
import com.zalmevel.loom.context.domain.WeaHookResponse;
import com.zalmevel.loom.context.register.RegHookEvent;

@WeaHookReg(code = "loomtest_e_code", order = 2)
public class EWeaHookSecond extends RegHookEvent {
    @Override
    public WeaHookResponse handle(WeaHookRequest request, WeaHookResponse response) {
        return response.success("second");
    }
}
