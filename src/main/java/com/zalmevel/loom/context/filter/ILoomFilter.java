/*
 * Defines one filter step over a servlet request and response.
 */
package com.zalmevel.loom.context.filter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * LOOM 的root过滤器执行各个parent的过滤器
 * 1.特点 此方法是同步执行，某个环节报错，不影响后续其他执行
 */
public interface ILoomFilter {
    /**
     * The default reads neither argument and always returns true.
     */
    default boolean doFilter(ServletRequest request, ServletResponse response) throws Exception {
        return true;
    }
}
