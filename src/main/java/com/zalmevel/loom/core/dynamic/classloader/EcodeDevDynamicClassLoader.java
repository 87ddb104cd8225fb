package com.zalmevel.loom.core.dynamic.classloader;

import com.google.common.collect.Maps;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

/**
 * The class loader of one seconddev jar of the dev lib dir; loading the jar again makes a new one.
 */
public class EcodeDevDynamicClassLoader extends URLClassLoader {

    /**
     * the classes this loader defined from its jar, by name
     */
    private final Map<String, Class<?>> clsMap = Maps.newConcurrentMap();

    public EcodeDevDynamicClassLoader(URL jarUrl, ClassLoader parent) {
        super(new URL[]{jarUrl}, parent);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> cls = super.findClass(name);
        clsMap.put(name, cls);
        return cls;
    }

    public Map<String, Class<?>> getClsMap() {
        return clsMap;
    }
}
