/*
 * Plain target methods for GreetHook and FirstHook. Most return their input unchanged or a simple
 * join of it, so any change in a result comes from a hook. fail always throws
 * IllegalStateException carrying the message.
 */
package com.zalmevel.seconddev.hook;

import org.springframework.stereotype.Service;

@Service
public class GreetService {

    public String greet(String name) {
        return "hello " + name;
    }

    public String fail(String message) {
        throw new IllegalStateException(message);
    }

    public String order(String s) {
        return s;
    }

    public String switched(String s) {
        return s;
    }

    public String tenant(String s) {
        return s;
    }

    public String join(String first, String second) {
        return first + "+" + second;
    }
}
