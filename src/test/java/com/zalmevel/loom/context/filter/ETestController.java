/*
 * Ends every /loomtest/e request by returning the steps the filters and interceptors recorded on
 * the request, followed by "controller".
 */
package com.zalmevel.loom.context.filter;

import com.zalmevel.seconddev.filter.Trace;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's handler behind the test filters and interceptors: answers what ran before it.
 */
@RestController
public class ETestController {
    @GetMapping("/loomtest/e/{area}/{name}")
    @SuppressWarnings("unchecked")
    public List<String> trace(HttpServletRequest request) {
        List<String> steps = (List<String>) request.getAttribute(Trace.ATTR);
        // The list is copied so the request's own list is not changed; with no attribute the
        // answer is just ["controller"], as for a request no filter touched.
        List<String> res = steps == null ? new ArrayList<>() : new ArrayList<>(steps);
        res.add("controller");
        return res;
    }
}
