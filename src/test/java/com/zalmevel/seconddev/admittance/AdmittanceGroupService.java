package com.zalmevel.seconddev.admittance;

import com.zalmevel.loom.admittance.annotation.WeaSecondRpcAdmittance;

// a host service admitted as a whole for group loom, version 1.0
@WeaSecondRpcAdmittance(serviceName = "loom-test", group = "loom", version = "1.0")
public interface AdmittanceGroupService {
    String ping(String name);
}
