/*
 * A before-hook on MonitorTarget.greet whose body is empty, so greet results stay unchanged; descr
 * gives it the label "monitor test".
 */
package com.zalmevel.seconddev.monitor;

import com.zalmevel.loom.api.annotation.Before;
import com.zalmevel.loom.api.annotation.Hook;

import org.springframework.stereotype.Component;

@Component
@Hook("com.zalmevel.seconddev.monitor.MonitorTarget")
public class MonitorHook {

    @Before(method = "greet(String)", descr = "monitor test")
    public void before() {
    }
}
