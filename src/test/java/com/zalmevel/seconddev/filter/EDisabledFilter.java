/*
 * Passes "disabled" to Trace.add and returns true. Its annotation sets enable to false and order
 * 0, on the same URL pattern as the other e filters.
 */
package com.zalmevel.seconddev.filter;

import com.zalmevel.loom.api.annotation.LoomFilter;
import com.zalmevel.loom.context.filter.ILoomFilter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@LoomFilter(urlRegexPattern = "/loomtest/e/filter/order", order = 0, enable = false)
public class EDisabledFilter implements ILoomFilter {
    @Override
    public boolean doFilter(ServletRequest request, ServletResponse response) {
        Trace.add(request, "disabled");
        return true;
    }
}
