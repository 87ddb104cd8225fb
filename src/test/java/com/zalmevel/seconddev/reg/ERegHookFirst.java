/*
 * Registered through @RegHookExec for loomtestE submit at order 1, with tenant key all_teams and
 * logging off. handle returns "first:" plus the first argument.
 */
package com.zalmevel.seconddev.reg;

import com.zalmevel.loom.api.annotation.RegHookExec;
import com.zalmevel.loom.context.register.AbstractRegHookEvent;

@RegHookExec(module = "loomtestE", event = "submit", order = 1, tenantKeys = {"all_teams"}, enableLog = false)
public class ERegHookFirst extends AbstractRegHookEvent {
    @Override
    public Object handle(Object... args) {
        return "first:" + args[0];
    }
}
