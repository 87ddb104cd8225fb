// Stands in for the host platform's call context: the tenant, eteamsId and employee of the
// current call, read from the current request's tenantKey, eteamsId and employeeId headers (null
// outside a request).
package com.zalmevel.framework.rpc.context.impl;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TenantRpcContext {

    public static String getTenantKey() {
        return getHeader("tenantKey");
    }

    public static String getEteamsId() {
        return getHeader("eteamsId");
    }

    public static String getEmployeeId() {
        return getHeader("employeeId");
    }

    private static String getHeader(String name) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        return ((ServletRequestAttributes) attributes).getRequest().getHeader(name);
    }
}
