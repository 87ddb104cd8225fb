/*
 * Declares the three callbacks a plug-in interceptor may override, each a no-op by default.
 * LoomRootInterceptor calls them for every enabled interceptor whose URL regex matches.
 */
package com.zalmevel.loom.context.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * LOOM 的root拦截器执行各个二开拦截器
 * 1.特点 此方法是同步执行，某个环节报错，不影响后续其他执行
 * 2.preHandle 返回false时，请求不再进入controller
 */
public interface ILoomInterceptor {
    /**
     * Returning false stops later plug-ins and makes the root return false.
     */
    default boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        return true;
    }

    default void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    default void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }
}
