/*
 * Adds the shared LoomRootInterceptor bean to Spring MVC so that it runs on every request path.
 */
package com.zalmevel.loom.context.configuration;

import com.zalmevel.loom.context.interceptor.LoomRootInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class LoomWebConfig implements WebMvcConfigurer {
    @Autowired
    private LoomRootInterceptor loomRootInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(loomRootInterceptor).addPathPatterns("/**");
    }
}
