/*
 * Registers a plain RequestMappingHandlerMapping bean named "mapping" in the Spring context.
 */
package com.zalmevel.loom.context.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
public class LoomRequestMappingHandlerConfig {
    @Bean
    public RequestMappingHandlerMapping mapping() {
        return new RequestMappingHandlerMapping();
    }
}
