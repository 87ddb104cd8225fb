/*
 * Async handler for loomtestE submit, declared with status = false. handle returns "async:" plus
 * the first argument, for example "async:x", and throws when it gets no arguments.
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.context.register.AbstractRegHookEvent;

@RegHook(module = "loomtestE", event = "submit", async = true, status = false)
public class ERegHookAsync extends AbstractRegHookEvent {
    @Override
    public Object handle(Object... args) {
        return "async:" + args[0];
    }
}
