package com.zalmevel.loom.engine.agent.util;

import cn.hutool.core.io.IoUtil;
import com.zalmevel.loom.context.constance.LoomConstant;

import java.io.IOException;
import java.io.InputStream;

public class ClassUtil {

    /**
     * The bytes of the class file a class was loaded from, before any agent changed it.
     */
    public static byte[] getClassByte(Class<?> cls) throws IOException {
        try (InputStream in = cls.getResourceAsStream("/" + cls.getName().replace('.', '/') + LoomConstant.CLASS_SUFFIX)) {
            return in == null ? null : IoUtil.readBytes(in);
        }
    }
}
