// Stands in for the ecode server's LoomHookInfoService (reached by RPC on the platform): serves
// the admittance lists from the settings loom.stub.admittance.dubbo, loom.stub.admittance.sapi and
// loom.stub.admittance.default, each a ';'-separated list (a DUBBO entry holds commas:
// iface#method(java.lang.String,int)#group#version, or iface#ALL#group#version; a SAPI entry is a
// /sapi url).
package com.zalmevel.stubs.admittance;

import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.rpc.LoomHookInfoService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class LoomHookInfoServiceStub implements LoomHookInfoService {

    @Autowired
    private Environment environment;

    @Override
    public Map<String, List<String>> getAdmittanceInfos() {
        Map<String, List<String>> admittanceInfos = new HashMap<>();
        admittanceInfos.put(LoomConstant.DUBBO, getList("loom.stub.admittance.dubbo"));
        admittanceInfos.put(LoomConstant.SAPI, getList("loom.stub.admittance.sapi"));
        admittanceInfos.put(LoomConstant.DEFAULT, getList("loom.stub.admittance.default"));
        return admittanceInfos;
    }

    private List<String> getList(String setting) {
        return Arrays.stream(environment.getProperty(setting, "").split(";"))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
