package com.zalmevel.loom.api.inter;

/**
 * The checks the seconddev SQL interceptor applies.
 */
public enum SqlInterceptorType {
    TENANT_KEY
}
