/*
 * Declares an empty before-hook on ConsoleTarget's greet(String) that adds no behaviour of its
 * own.
 */
package com.zalmevel.seconddev.console;

import com.zalmevel.loom.api.annotation.Before;
import com.zalmevel.loom.api.annotation.Hook;

@Hook("com.zalmevel.seconddev.console.ConsoleTarget")
public class ConsoleHook {

    @Before(method = "greet(String)")
    public void before() {
    }
}
