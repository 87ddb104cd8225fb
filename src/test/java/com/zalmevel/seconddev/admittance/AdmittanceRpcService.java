package com.zalmevel.seconddev.admittance;

// a host service that seconddev code calls by rpc
public interface AdmittanceRpcService {
    String greet(String name, int times);

    String shout(String name);

    String whisper(String name);
}
