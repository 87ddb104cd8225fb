package com.zalmevel.seconddev.monitor;

import org.springframework.stereotype.Component;

/**
 * A host bean whose method MonitorHook enhances, for the monitor's agent and bean endpoints.
 */
@Component
public class MonitorTarget {

    public String greet(String name) {
        return "hello " + name;
    }
}
