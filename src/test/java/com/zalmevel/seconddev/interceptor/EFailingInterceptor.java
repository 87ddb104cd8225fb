/*
 * Records "failing.pre" in the request trace and then throws from preHandle. It also throws from
 * postHandle and afterCompletion, so each phase of the interceptor chain on the order-test URL
 * meets a failing interceptor.
 */
package com.zalmevel.seconddev.interceptor;

import com.zalmevel.loom.api.annotation.LoomInterceptor;
import com.zalmevel.loom.context.interceptor.ILoomInterceptor;
import com.zalmevel.seconddev.filter.Trace;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

@LoomInterceptor(urlRegexPattern = "/loomtest/e/interceptor/order", order = 5)
public class EFailingInterceptor implements ILoomInterceptor {
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Recorded before the throw, so the trace still shows that this interceptor was reached
        // even though preHandle never returns.
        Trace.add(request, "failing.pre");
        throw new IllegalStateException("e failing preHandle");
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
        throw new IllegalStateException("e failing postHandle");
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        throw new IllegalStateException("e failing afterCompletion");
    }
}
