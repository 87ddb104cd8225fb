/*
 * Declares one chain call over a servlet request and response, returning nothing.
 */
package com.zalmevel.loom.context.filter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface ILoomFilterChain {
    void doFilter(ServletRequest request, ServletResponse response);
}
