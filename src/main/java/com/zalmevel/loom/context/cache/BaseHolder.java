/*
 * Keeps the Spring application context in a static field once Spring hands it over, so code that
 * Spring does not create can fetch beans by name or type. Calling these lookups before then throws
 * a NullPointerException.
 */
package com.zalmevel.loom.context.cache;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the application context for code that Spring does not create.
 */
@Component
public class BaseHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        BaseHolder.applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> type) {
        // Fails when no bean, or more than one bean, matches the type.
        return applicationContext.getBean(type);
    }
}
