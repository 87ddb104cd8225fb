/*
 * Gathers classes from two sources and gives each declared method a container recognises to that
 * container. The sources are bean types under com.zalmevel and the classes named before '#' in the
 * forced agent method paths. One method can go to both containers.
 */
package com.zalmevel.loom.context.runner;

import com.zalmevel.loom.context.container.LoomAdviceContainer;
import com.zalmevel.loom.context.container.LoomRemoteAdviceContainer;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Registers each hooked method with the advice containers, so that the agent enhances it: the
 * methods of the context's beans, and those that an agent hook names, bean or not.
 */
@Component
public class LoomApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(LoomApplicationRunner.class);

    @Autowired
    private ApplicationContext applicationContext;

    public void run() {
        for (String beanName : applicationContext.getBeanDefinitionNames()) {
            Class<?> type = applicationContext.getType(beanName);
            // getType is null when the type cannot be determined, and getUserClass unwraps a CGLIB
            // subclass so the class's own methods are scanned.
            if (type != null && type.getName().startsWith("com.zalmevel")) {
                register(ClassUtils.getUserClass(type));
            }
        }
        for (String path : LoomAdviceContainer.getForceAgentMethods()) {
            try {
                // "com.x.Foo#bar" yields "com.x.Foo"; a path with no '#' makes substring throw,
                // which is caught, and a null loader means the default one.
                register(ClassUtils.forName(path.substring(0, path.indexOf('#')), null));
            } catch (ClassNotFoundException | LinkageError | StringIndexOutOfBoundsException e) {
                log.warn("loom agent hook target not found: {}", path);
            }
        }
    }

    private void register(Class<?> cls) {
        // Only methods declared on cls itself, not inherited ones.
        for (Method method : cls.getDeclaredMethods()) {
            if (LoomAdviceContainer.isPresentPath(method)) {
                LoomAdviceContainer.addAgentProxiedMethod(method);
            }
            if (LoomRemoteAdviceContainer.isPresentPath(method)) {
                LoomRemoteAdviceContainer.addAgentProxiedMethod(method);
            }
        }
    }
}
