// Stands in for the host platform's RestRpcEntity: which service method an RPC call reaches, and
// the headers it carries.
package com.zalmevel.framework.remote.client.entity;

import lombok.Data;

import org.springframework.http.HttpHeaders;

@Data
public class RestRpcEntity {

    /**
     * Full name of the service interface.
     */
    private String service;

    private String methodName;

    private String group;

    private String version;

    private HttpHeaders headers;
}
