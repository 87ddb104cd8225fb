package com.zalmevel.loom.admittance.entity;

import lombok.Data;

/**
 * The service method a seconddev rpc call targets; serviceName is the full interface name.
 */
@Data
public class SecondRpcEntity {

    private String serviceName;

    private String methodName;

    private String group;

    private String version;
}
