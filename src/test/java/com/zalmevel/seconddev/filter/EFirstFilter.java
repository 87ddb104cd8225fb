/*
 * Passes "first" to Trace.add and returns true so the request goes on. Its annotation limits it to
 * tenants t1 and t2 and gives it order 10, the highest of the three e filters on this URL pattern.
 */
package com.zalmevel.seconddev.filter;

import com.zalmevel.loom.api.annotation.LoomFilter;
import com.zalmevel.loom.context.filter.ILoomFilter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.stereotype.Component;

// a Spring bean, so LoomRootFilter takes the context's instance
@Component
@LoomFilter(urlRegexPattern = "/loomtest/e/filter/order", order = 10, desc = "e first", tenantKeys = {"t1", "t2"})
public class EFirstFilter implements ILoomFilter {
    @Override
    public boolean doFilter(ServletRequest request, ServletResponse response) {
        Trace.add(request, "first");
        return true;
    }
}
