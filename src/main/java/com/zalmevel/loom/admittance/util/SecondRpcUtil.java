/*
 * Makes a REST-based call to a remote service method only after AdmittanceCheckUtil admits its
 * service, method signature, group and version. It copies those fields into a RestRpcEntity and
 * adds a tenantKey header. The two doInvoke overloads differ only in how parameter types are
 * given. Each throws a checked Exception carrying a localized label and the entity's text when the
 * call is not admitted.
 */
package com.zalmevel.loom.admittance.util;

import cn.hutool.json.JSONUtil;

import com.zalmevel.common.i18n.label.SystemEnv;
import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.loom.admittance.entity.SecondRpcEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * 二开站点远程REST调用工具类
 */
@Component
public class SecondRpcUtil {
    private static final Logger log = LoggerFactory.getLogger(SecondRpcUtil.class);
    @Autowired
    private RestRpcClient restRpcClient;
    @Autowired
    private AdmittanceCheckUtil admittanceCheckUtil;

    /**
     * The result is cast unchecked to T, so a type mismatch surfaces as a ClassCastException where
     * the caller assigns it, not inside this method.
     */
    public <T> T doInvoke(SecondRpcEntity rpcEntity,String tenantKey,String[] parameterTypes,Object... arguments) throws Exception {
        boolean check = admittanceCheckUtil.checkRpc(rpcEntity,parameterTypes);
        if(check){
            RestRpcEntity restRpcEntity = transEntity(rpcEntity,tenantKey);
            return (T)restRpcClient.invoke(restRpcEntity,parameterTypes,arguments);
        }else{
            throw new Exception(SystemEnv.getHtmlLabelName(292871,"未准入的二开rpc接口调用")+":"+rpcEntity.toString());
        }
    }

    public <T> T doInvoke(SecondRpcEntity rpcEntity,String tenantKey,Class<?>[] parameterTypes,Object... arguments) throws Exception {
        boolean check = admittanceCheckUtil.checkRpc(rpcEntity,parameterTypes);
        if(check){
            RestRpcEntity restRpcEntity = transEntity(rpcEntity,tenantKey);
            return (T)restRpcClient.invoke(restRpcEntity,parameterTypes,arguments);
        }else{
            throw new Exception(SystemEnv.getHtmlLabelName(292871,"未准入的二开rpc接口调用")+":"+rpcEntity.toString());
        }
    }

    /**
     * secondRpcEntity 转 RestRpcEntity
     */
    private RestRpcEntity transEntity(SecondRpcEntity rpcEntity,String tenantKey){
        if(log.isInfoEnabled()){
            log.info("SecondRpcUtil invoke transEntity rpcEntity:{}",JSONUtil.toJsonStr(rpcEntity));
        }

        RestRpcEntity restRpcEntity = new RestRpcEntity();
        restRpcEntity.setGroup(rpcEntity.getGroup());
        restRpcEntity.setService(rpcEntity.getServiceName());
        restRpcEntity.setMethodName(rpcEntity.getMethodName());
        restRpcEntity.setVersion(rpcEntity.getVersion());

        //设置headers
        restRpcEntity.setHeaders(this.createRpcHeaders(tenantKey));

        return restRpcEntity;
    }


    /**
     * 创建Header信息
     */
    private HttpHeaders createRpcHeaders(String tenantKey) {
        log.info("SecondRpcUtil invoke createRpcHeaders tenantKey:{}",tenantKey);
        HttpHeaders httpHeaders = new HttpHeaders();
        // A null or empty tenant key leaves the headers empty rather than sending a blank value.
        if(tenantKey != null && !tenantKey.isEmpty()){
            httpHeaders.set("tenantKey",tenantKey);
        }
        return httpHeaders;
    }
}
