/*
 * Declares one remote call that answers true or false for a given deploy token string.
 */
package com.zalmevel.loom.monitor.rpc;

public interface LoomMonitorRpcService {

    boolean checkDeployToken(String token);

}
