/*
 * Keeps the application context Spring hands it at start and works on the bean factory behind it:
 * looking beans up, registering and removing definitions, and destroying singletons. The context
 * must be set before any other method is called. The write methods assume a configurable context
 * whose factory is a DefaultListableBeanFactory.
 */
package com.zalmevel.loom.core.helper;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Reads, adds and removes the beans of the host's context at run time.
 */
@Component
public class BeanFactoryHelper implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Both casts throw ClassCastException when the context is not configurable or its factory is
     * of another kind.
     */
    private DefaultListableBeanFactory getBeanFactory() {
        return (DefaultListableBeanFactory) ((ConfigurableApplicationContext) applicationContext).getBeanFactory();
    }

    /**
     * For a singleton not yet created, such as one registered at run time, this lookup is what
     * creates the instance.
     */
    public Object getBean(String beanName) {
        return applicationContext.getBean(beanName);
    }

    public void registerBeanDefinition(String beanName, BeanDefinition beanDefinition) {
        getBeanFactory().registerBeanDefinition(beanName, beanDefinition);
    }

    /**
     * Throws NoSuchBeanDefinitionException for a name without definition.
     */
    public void removeBeanDefinition(String beanName) {
        getBeanFactory().removeBeanDefinition(beanName);
    }

    /**
     * Destroys only the cached singleton instance of the name and leaves its definition alone.
     */
    public void removeSingleton(String beanName) {
        getBeanFactory().destroySingleton(beanName);
    }
}
