/*
 * One of two handlers registered with the same module, event and default order. It answers
 * "twinA", so the result tells which twin ran.
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.context.register.AbstractRegHookEvent;

@RegHook(module = "loomtestE", event = "twin")
public class ERegHookTwinA extends AbstractRegHookEvent {
    @Override
    public Object handle(Object... args) {
        return "twinA";
    }
}
