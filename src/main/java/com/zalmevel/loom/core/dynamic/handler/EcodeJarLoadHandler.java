package com.zalmevel.loom.core.dynamic.handler;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.core.dynamic.classloader.EcodeDevDynamicClassLoader;
import com.zalmevel.loom.core.helper.BeanFactoryHelper;
import com.zalmevel.loom.core.helper.HandlerMappingHelper;
import com.zalmevel.loom.core.util.LoomJarUtil;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Loads a seconddev jar at run time: its classes in their own class loader, its Spring components
 * as beans, its controllers' mappings. A jar is keyed by its manifest's seconddev id, or else its
 * file name; loading a key again first removes what the earlier version registered.
 */
@Component
public class EcodeJarLoadHandler {

    private static final Logger log = LoggerFactory.getLogger(EcodeJarLoadHandler.class);

    /** jar key -> class loader of its classes */
    private final Map<String, EcodeDevDynamicClassLoader> classloaderMap = Maps.newConcurrentMap();

    /** jar key -> path of the jar */
    private final Map<String, String> jarFlagMap = Maps.newConcurrentMap();

    @Autowired
    private BeanFactoryHelper beanFactoryHelper;

    @Autowired
    private HandlerMappingHelper handlerMappingHelper;

    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping mapping;

    /**
     * Loads the jar and answers its classes by name, each with what it became: controller, bean or
     * class.
     */
    public synchronized Map<String, Object> loadJar(Path jarPath) throws Exception {
        File jar = jarPath.toFile();
        String flag = LoomJarUtil.getDevJarFlagId(jar.getPath());
        if (StrUtil.isBlank(flag)) {
            flag = jar.getName();
        }
        unloadJar(flag);
        EcodeDevDynamicClassLoader classLoader = new EcodeDevDynamicClassLoader(jar.toURI().toURL(), getClass().getClassLoader());
        classloaderMap.put(flag, classLoader);
        jarFlagMap.put(flag, jar.getCanonicalPath());

        List<Class<?>> classes = Lists.newArrayList();
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.endsWith(LoomConstant.CLASS_SUFFIX) && !name.endsWith("module-info.class")) {
                    classes.add(classLoader.loadClass(name.substring(0, name.length() - LoomConstant.CLASS_SUFFIX.length()).replace('/', '.')));
                }
            }
        }
        Map<String, Object> res = Maps.newTreeMap();
        Map<Class<?>, BeanDefinition> beanDefinitions = Maps.newLinkedHashMap();
        for (Class<?> cls : classes) {
            res.put(cls.getName(), "class");
            if (AnnotatedElementUtils.hasAnnotation(cls, Component.class) && !cls.isInterface()
                    && !Modifier.isAbstract(cls.getModifiers())) {
                // bean name = class name, the name HandlerMappingHelper looks the controller up by;
                // the target type keeps the factory from reusing the type it cached for an earlier
                // version of this class
                RootBeanDefinition beanDefinition = new RootBeanDefinition(cls);
                beanDefinition.setTargetType(cls);
                beanFactoryHelper.registerBeanDefinition(cls.getName(), beanDefinition);
                beanDefinitions.put(cls, beanDefinition);
            }
        }
        for (Map.Entry<Class<?>, BeanDefinition> entry : beanDefinitions.entrySet()) {
            beanFactoryHelper.getBean(entry.getKey().getName());
            res.put(entry.getKey().getName(), "bean");
            if (handlerMappingHelper.isHandler(entry.getKey())) {
                handlerMappingHelper.registerControllerClass(entry.getKey(), entry.getValue());
                res.put(entry.getKey().getName(), "controller");
            }
        }
        log.info("ecode dev jar loaded: {} => {}", flag, jar.getPath());
        return res;
    }

    /**
     * Drops the mappings, beans and class loader of the jar loaded under flag, if any.
     */
    private void unloadJar(String flag) throws Exception {
        EcodeDevDynamicClassLoader old = classloaderMap.remove(flag);
        jarFlagMap.remove(flag);
        if (old == null) {
            return;
        }
        mapping.getHandlerMethods().forEach((info, handlerMethod) -> {
            if (handlerMethod.getBeanType().getClassLoader() == old) {
                mapping.unregisterMapping(info);
            }
        });
        for (String clsName : old.getClsMap().keySet()) {
            if (beanFactoryHelper.getApplicationContext().containsBeanDefinition(clsName)) {
                beanFactoryHelper.removeBeanDefinition(clsName);
            }
        }
        old.close();
        log.info("ecode dev jar unloaded: {}", flag);
    }

    public Map<String, EcodeDevDynamicClassLoader> getClassloaderMap() {
        return classloaderMap;
    }

    public Map<String, String> getJarFlagMap() {
        return jarFlagMap;
    }
}
