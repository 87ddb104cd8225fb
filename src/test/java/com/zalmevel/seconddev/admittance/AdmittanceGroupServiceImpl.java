/*
 * Answers ping with "pong " plus the name, so ping("a") gives "pong a".
 */
package com.zalmevel.seconddev.admittance;

import org.springframework.stereotype.Service;

@Service
public class AdmittanceGroupServiceImpl implements AdmittanceGroupService {
    @Override
    public String ping(String name) {
        return "pong " + name;
    }
}
