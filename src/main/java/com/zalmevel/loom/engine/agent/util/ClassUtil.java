package com.zalmevel.loom.engine.agent.util;

import cn.hutool.core.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;

public class ClassUtil {

    /**
     * The bytes of the class file a class was loaded from, before any agent changed it.
     */
    public static byte[] getClassByte(Class<?> cls) throws IOException {
        try (InputStream in = cls.getResourceAsStream("/" + cls.getName().replace('.', '/') + ".class")) {
            return in == null ? null : IoUtil.readBytes(in);
        }
    }
}
