package com.zalmevel.seconddev.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletRequest;

/**
 * What the test filters and interceptors saw: per request in a request attribute (answered by
 * LoomTestController), and after the response in CALLS, as "<X-E-Id header>:<step>".
 */
public class Trace {
    public static final String ATTR = "loomtest.e.trace";
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public static void add(ServletRequest request, String step) {
        List<String> steps = (List<String>) request.getAttribute(ATTR);
        if (steps == null) {
            steps = new ArrayList<>();
            request.setAttribute(ATTR, steps);
        }
        steps.add(step);
    }
}
