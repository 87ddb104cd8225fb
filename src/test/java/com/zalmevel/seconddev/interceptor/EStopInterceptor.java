/*
 * On the stop-test URL, preHandle writes "stopped by interceptor" to the response body and returns
 * false, where the order-test interceptors return true.
 */
package com.zalmevel.seconddev.interceptor;

import com.zalmevel.loom.api.annotation.LoomInterceptor;
import com.zalmevel.loom.context.interceptor.ILoomInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@LoomInterceptor(urlRegexPattern = "/loomtest/e/interceptor/stop", order = 100)
public class EStopInterceptor implements ILoomInterceptor {
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        response.getWriter().write("stopped by interceptor");
        return false;
    }
}
