package com.zalmevel.loom.context.util;

import com.zalmevel.framework.rpc.context.impl.TenantRpcContext;

public class BaseUtils {

    /**
     * The tenant of the current call.
     */
    public static String getTenantKey() {
        return TenantRpcContext.getTenantKey();
    }
}
