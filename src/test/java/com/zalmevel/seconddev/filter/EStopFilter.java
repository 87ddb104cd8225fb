/*
 * Answers requests on the stop-test URL pattern by writing "stopped by filter" to the response
 * body and then returning false, where ESecondFilter returns true.
 */
package com.zalmevel.seconddev.filter;

import com.zalmevel.loom.api.annotation.LoomFilter;
import com.zalmevel.loom.context.filter.ILoomFilter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@LoomFilter(urlRegexPattern = "/loomtest/e/filter/stop", order = 100, desc = "e stop")
public class EStopFilter implements ILoomFilter {
    @Override
    public boolean doFilter(ServletRequest request, ServletResponse response) throws Exception {
        response.getWriter().write("stopped by filter");
        return false;
    }
}
