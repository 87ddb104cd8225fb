/*
 * Each method counts its call in the shared public counter, so callers can tell whether a call
 * reached the host. Only greet carries the admittance annotation.
 */
package com.zalmevel.seconddev.admittance;

import com.zalmevel.loom.admittance.annotation.WeaSecondRpcAdmittance;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class AdmittanceRpcServiceImpl implements AdmittanceRpcService {
    public final AtomicInteger calls = new AtomicInteger();

    @Override
    @WeaSecondRpcAdmittance(serviceName = "loom-test")
    public String greet(String name, int times) {
        calls.incrementAndGet();
        // Repeats then trims, so greet("a", 2) gives "hi a hi a" and times 0 gives an empty
        // string.
        return ("hi " + name + " ").repeat(times).trim();
    }

    @Override
    public String shout(String name) {
        calls.incrementAndGet();
        return name.toUpperCase();
    }

    @Override
    public String whisper(String name) {
        calls.incrementAndGet();
        return name.toLowerCase();
    }
}
