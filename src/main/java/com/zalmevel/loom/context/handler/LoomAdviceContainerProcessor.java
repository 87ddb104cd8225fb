/*
 * Registers a Spring bean post-processor that overrides no callback, so the interface defaults
 * return each bean unchanged.
 */
package com.zalmevel.loom.context.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
public class LoomAdviceContainerProcessor implements BeanPostProcessor {
    private static Logger logger = LoggerFactory.getLogger(LoomAdviceContainerProcessor.class);
}
