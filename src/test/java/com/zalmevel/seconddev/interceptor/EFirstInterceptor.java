/*
 * An order-test interceptor limited by tenantKeys to t1 that records all three phases. preHandle
 * adds "first.pre" to the per-request trace, which is read before the response is sent. postHandle
 * and afterCompletion add "<X-E-Id header>:first.post" and ":first.after" to the static
 * Trace.CALLS list, which is still readable after the response.
 */
package com.zalmevel.seconddev.interceptor;

import com.zalmevel.loom.api.annotation.LoomInterceptor;
import com.zalmevel.loom.context.interceptor.ILoomInterceptor;
import com.zalmevel.seconddev.filter.Trace;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

// a Spring bean, so LoomRootInterceptor takes the context's instance
@Component
@LoomInterceptor(urlRegexPattern = "/loomtest/e/interceptor/order", order = 10, desc = "e first", tenantKeys = {"t1"})
public class EFirstInterceptor implements ILoomInterceptor {
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        Trace.add(request, "first.pre");
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
        // The header tags each entry because CALLS is one list shared by all requests; a missing
        // header gives "null:first.post".
        Trace.CALLS.add(request.getHeader("X-E-Id") + ":first.post");
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Records even when ex is not null, so this entry appears for both failed and successful
        // requests.
        Trace.CALLS.add(request.getHeader("X-E-Id") + ":first.after");
    }
}
