/*
 * Appends "1" to the argument of GreetService.order(String) before the call; GreetHook.second
 * appends "2" to the same argument, so for input "a" the result "a12" or "a21" shows which hook
 * ran first.
 */
package com.zalmevel.seconddev.hook;

import com.zalmevel.loom.api.annotation.Before;
import com.zalmevel.loom.api.annotation.Hook;
import com.zalmevel.loom.api.inter.Holder;

@Hook(value = "com.zalmevel.seconddev.hook.GreetService", order = -5)
public class FirstHook {

    @Before(method = "order(String)", order = 1)
    public void first(Holder<String> s) {
        s.set(s.get() + "1");
    }
}
