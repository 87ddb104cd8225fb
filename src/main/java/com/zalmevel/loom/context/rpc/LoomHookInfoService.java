package com.zalmevel.loom.context.rpc;

import java.util.List;
import java.util.Map;

/**
 * The ecode server's loom service, reached by RPC (an @RpcReference field).
 */
public interface LoomHookInfoService {

    /**
     * The admittance allow lists keyed by type: "DUBBO" (iface#method(types)#group#version, or
     * iface#ALL#group#version), "SAPI" (/sapi urls) and "DEFAULT" (merged into both).
     */
    Map<String, List<String>> getAdmittanceInfos();
}
