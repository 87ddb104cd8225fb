/*
 * Opens a jar in a fresh class loader whose parent is the loader of this class, and loads each
 * class entry of the jar by its binary name. changeToClsInfo then turns the loaded classes into
 * info maps through LoomUtil.getClsInfo, for display.
 */
package com.zalmevel.loom.monitor.classloader;

import com.google.common.collect.Maps;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.monitor.util.LoomUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the classes of a jar, apart from the host's, to show what the jar holds.
 */
public class LoomMonitorClassLoader extends URLClassLoader {

    private static final Logger log = LoggerFactory.getLogger(LoomMonitorClassLoader.class);

    public LoomMonitorClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Every class of the jar by name; a class that cannot be loaded is logged and left out.
     */
    public static Map<String, Class<?>> loadClsFromJar(File jar) throws IOException {
        // A TreeMap keeps the answer sorted by class name.
        Map<String, Class<?>> res = Maps.newTreeMap();
        LoomMonitorClassLoader classLoader = new LoomMonitorClassLoader(new URL[]{jar.toURI().toURL()},
                LoomMonitorClassLoader.class.getClassLoader());
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // module-info is skipped because it describes a module, not a class that can be
                // loaded.
                if (!name.endsWith(LoomConstant.CLASS_SUFFIX) || name.endsWith("module-info.class")) {
                    continue;
                }
                // An entry path becomes a binary name: "com/a/B.class" becomes "com.a.B", and
                // "com/a/B$C.class" becomes "com.a.B$C".
                String clsName = name.substring(0, name.length() - LoomConstant.CLASS_SUFFIX.length()).replace('/', '.');
                try {
                    res.put(clsName, classLoader.loadClass(clsName));
                } catch (Throwable e) {
                    log.warn("load class {} of {} error: {}", clsName, jar.getName(), e.toString());
                }
            }
        }
        return res;
    }

    /**
     * Given the map from loadClsFromJar, the list comes out in class name order.
     */
    public static List<Map<String, Object>> changeToClsInfo(Map<String, Class<?>> clsMap) {
        return clsMap.values().stream().map(LoomUtil::getClsInfo).collect(Collectors.toList());
    }
}
