/*
 * Passes "failing" to Trace.add and then always throws IllegalStateException, never returning. Its
 * order 5 sits between the disabled filter's 0 and the first filter's 10.
 */
package com.zalmevel.seconddev.filter;

import com.zalmevel.loom.api.annotation.LoomFilter;
import com.zalmevel.loom.context.filter.ILoomFilter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@LoomFilter(urlRegexPattern = "/loomtest/e/filter/order", order = 5)
public class EFailingFilter implements ILoomFilter {
    @Override
    public boolean doFilter(ServletRequest request, ServletResponse response) {
        Trace.add(request, "failing");
        throw new IllegalStateException("e failing filter");
    }
}
