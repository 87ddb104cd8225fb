package com.zalmevel.loom.core.util;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Facts of the running JVM.
 */
public class JvmUtil {

    /**
     * The arguments the JVM was started with (not those of main).
     */
    public static List<String> getPrameters() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments();
    }
}
