/*
 * Hands the handler-mapping config, the properties and the hook utility to LoomAdviceBoot.init.
 */
package com.zalmevel.loom.context.runner;

import com.zalmevel.loom.context.boot.LoomAdviceBoot;
import com.zalmevel.loom.context.configuration.LoomRequestMappingHandlerConfig;
import com.zalmevel.loom.context.configuration.propertites.LoomProperties;
import com.zalmevel.loom.context.util.LoomHookUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the local and remote advice containers, once.
 */
@Component
public class LoomAdviceContainerRunner {

    @Autowired
    private LoomRequestMappingHandlerConfig config;

    @Autowired
    private LoomProperties loomProperties;

    @Autowired
    private LoomHookUtil loomHookUtil;

    /**
     * Keeps no state of its own, so each call of run invokes LoomAdviceBoot.init again, and the
     * fields are set only on the Spring-managed instance.
     */
    public void run() {
        LoomAdviceBoot.init(config, loomProperties, loomHookUtil);
    }
}
