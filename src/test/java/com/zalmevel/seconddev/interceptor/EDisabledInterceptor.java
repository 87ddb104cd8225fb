/*
 * An interceptor on the order-test URL that is marked enable = false. Its preHandle records
 * "disabled.pre" in the request trace, so that step appears in the trace only if the interceptor
 * ran despite the flag.
 */
package com.zalmevel.seconddev.interceptor;

import com.zalmevel.loom.api.annotation.LoomInterceptor;
import com.zalmevel.loom.context.interceptor.ILoomInterceptor;
import com.zalmevel.seconddev.filter.Trace;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@LoomInterceptor(urlRegexPattern = "/loomtest/e/interceptor/order", order = 0, enable = false)
public class EDisabledInterceptor implements ILoomInterceptor {
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        Trace.add(request, "disabled.pre");
        return true;
    }
}
