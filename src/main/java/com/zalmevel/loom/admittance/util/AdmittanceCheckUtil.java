/*
 * Decides whether an outgoing Dubbo-style RPC call or a SAPI URL is admitted by matching it
 * against allow-lists held in a shared cache. Each list lives under a per-type key, and a default
 * list is added to it. The RPC overloads reduce a call to a key of the form
 * service#method(types)#group#version before matching, while checkSapi matches the URL as given.
 * Lists come from the cache when both the type list and the default list are present, and
 * otherwise from the remote hook service. When the enableAdmittance property is explicitly false,
 * both checks admit everything, and an empty list denies everything.
 */
package com.zalmevel.loom.admittance.util;

import cn.hutool.json.JSONUtil;

import com.zalmevel.common.cache.base.BaseCache;
import com.zalmevel.loom.context.configuration.propertites.LoomProperties;
import com.zalmevel.framework.rpc.annotation.RpcReference;
import com.zalmevel.loom.admittance.entity.SecondRpcEntity;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.rpc.LoomHookInfoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdmittanceCheckUtil {
    private static final Logger log = LoggerFactory.getLogger(AdmittanceCheckUtil.class);

    @Autowired
    private LoomProperties loomProperties;

    @Autowired
    private BaseCache baseCache;

    @RpcReference
    private LoomHookInfoService loomHookInfoService;

    public boolean checkRpc(SecondRpcEntity secondRpcEntity,Class<?>[] parameterTypes){
        String[] parameterTypeStrs = new String[parameterTypes.length];
        for(int i=0;i<parameterTypes.length;i++){
            parameterTypeStrs[i] = parameterTypes[i].getName();
        }

        return checkRpc(secondRpcEntity,parameterTypeStrs);
    }

    /**
     * Builds the signature text: for example, method m with types java.lang.String and int gives
     * m(java.lang.String,int), and a null array gives m(). Null group and version become empty
     * strings, so a call with neither must match an entry ending in ##.
     */
    public boolean checkRpc(SecondRpcEntity secondRpcEntity, String[] parameterTypes) {
        String serviceName = secondRpcEntity.getServiceName();
        StringBuilder methodName = new StringBuilder(secondRpcEntity.getMethodName());
        String group = secondRpcEntity.getGroup();
        String version = secondRpcEntity.getVersion();
        group = group == null ? "" : group;
        version = version == null ? "" : version;
        methodName.append("(");
        String step = "";
        if(parameterTypes != null){
            for(String  parameterType : parameterTypes){
                methodName.append(step).append(parameterType);
                step = ",";
            }
        }
        methodName.append(")");

        return checkRpc(serviceName,methodName.toString(),group,version);
    }

    /**
     * A null enableAdmittance counts as enabled, and only an explicit false skips matching.
     */
    public boolean checkRpc(String serviceName, String methodName, String group, String version){
        Boolean enableAdmittance = loomProperties.getEnableAdmittance();

        if(enableAdmittance != null && !enableAdmittance){
            return true;
        }

        List<String> interfaces = getCacheInterfaces(LoomConstant.DUBBO);

        if(!interfaces.isEmpty()){
            // An exact match is tried first, for example a.B#m(int)#g#1.0 against the whole key.
            if(interfaces.contains(serviceName+"#"+methodName+"#"+group+"#"+version)){
                return true;
            }else{
                // "#ALL" entries admit every method of the service for the given group and version
                for(String interfaceStr : interfaces){
                    if(interfaceStr.startsWith(serviceName+"#ALL#") && interfaceStr.endsWith("#"+group+"#"+version)){
                        return true;
                    }
                }
                return false;
            }
        }else{
            return false;
        }
    }

    public boolean checkSapi(String url){
        Boolean enableAdmittance = loomProperties.getEnableAdmittance();
        if(enableAdmittance != null && !enableAdmittance){
            return true;
        }

        List<String> interfaces = getCacheInterfaces(LoomConstant.SAPI);

        if(!interfaces.isEmpty()){
            return interfaces.contains(url);
        }else{
            return false;
        }
    }

    /**
     * Reads the list for the type and the default list from the cache. If either is absent (null,
     * not empty), both are fetched from the remote service instead, and nothing here writes that
     * remote result back to the cache. An empty cached list still counts as present, so it is used
     * as is.
     */
    private List<String> getCacheInterfaces(String type){
        List<String> result = new ArrayList<>();
        List<String> interfaces = baseCache.get(LoomConstant.ECODE_MODULE, LoomConstant.ECODE_SEC_ADMITTANCE_CACHE_KEY + ":" + type);

        if(log.isInfoEnabled()){
            log.info("AdmittanceCheckUtil getCacheInterfaces type:{},interfaces:{}",type, JSONUtil.toJsonStr(interfaces));
        }

        if(interfaces == null){
            return getRemoteInterfaces(type);
        }else{
            List<String> defaultWhiteList = baseCache.get(LoomConstant.ECODE_MODULE, LoomConstant.ECODE_SEC_ADMITTANCE_CACHE_KEY + ":" + LoomConstant.DEFAULT);

            if(log.isInfoEnabled()){
                log.info("AdmittanceCheckUtil getCacheInterfaces defaultWhiteList:{}",JSONUtil.toJsonStr(defaultWhiteList));
            }

            if(defaultWhiteList != null){
                result.addAll(defaultWhiteList);
                result.addAll(interfaces);

                return result;
            }else{
                return getRemoteInterfaces(type);
            }
        }
    }

    private List<String> getRemoteInterfaces(String type){
        List<String> result = new ArrayList<>();

        // Expects a map keyed by type name and by the default key. A missing key adds nothing, so
        // a map holding neither yields an empty list and the caller's check denies.
        Map<String, List<String>> admittanceInfos = loomHookInfoService.getAdmittanceInfos();
        if(log.isInfoEnabled()){
            log.info("AdmittanceCheckUtil getRemoteInterfaces admittanceInfos:{}",JSONUtil.toJsonStr(admittanceInfos));
        }

        List<String> interfaces = admittanceInfos.get(type);
        if(interfaces != null){
            result.addAll(interfaces);
        }

        List<String> defaultWhiteList = admittanceInfos.get(LoomConstant.DEFAULT);
        if(defaultWhiteList != null){
            result.addAll(defaultWhiteList);
        }

        return result;
    }
}
