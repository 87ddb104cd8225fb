package com.zalmevel.seconddev.console;

import org.springframework.stereotype.Component;

/**
 * A host bean whose method the console test watches through its hook.
 */
@Component
public class ConsoleTarget {

    public String greet(String name) {
        return "hello " + name;
    }
}
