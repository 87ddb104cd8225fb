/*
 * Order 2 handler for loomtestE submit whose tenantKeys list repeats t2. handle returns "second:"
 * plus the first argument, for example "second:x".
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.context.register.AbstractRegHookEvent;

@RegHook(module = "loomtestE", event = "submit", order = 2, descr = "e second", tenantKeys = {"t2", "t1", "t2"})
public class ERegHookSecond extends AbstractRegHookEvent {
    @Override
    public Object handle(Object... args) {
        return "second:" + args[0];
    }
}
