package com.zalmevel.loom.core.util;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.TreeMap;

/**
 * The environment variables and system properties of the running process.
 */
public class EnvUtil {

    /**
     * Environment variables, sorted by name.
     */
    public static Map<String, String> getSysEnvList() {
        return new TreeMap<>(System.getenv());
    }

    /**
     * System properties, sorted by name.
     */
    public static Map<String, String> getSysPropList() {
        Map<String, String> res = Maps.newTreeMap();
        System.getProperties().stringPropertyNames().forEach(name -> res.put(name, System.getProperty(name)));
        return res;
    }
}
