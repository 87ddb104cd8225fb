package com.zalmevel.loom.context.common.util;

import com.zalmevel.loom.api.annotation.Proxy;
import com.zalmevel.loom.api.annotation.Returned;
import com.zalmevel.loom.api.annotation.Thrown;

import java.lang.reflect.Parameter;

import org.springframework.util.ClassUtils;

public class ParameterUtil {

    /**
     * The wrapper class name of a primitive type name, e.g. "int" gives "java.lang.Integer"; any
     * other name comes back as it is.
     */
    public static String getPkgClsName(String typeName) {
        Class<?> primitive = ClassUtils.resolvePrimitiveClassName(typeName);
        return primitive == null ? typeName : ClassUtils.resolvePrimitiveIfNecessary(primitive).getName();
    }

    /**
     * Whether an advice parameter takes an argument of the target, rather than its result, its
     * exception or the target object.
     */
    public static boolean isParam(Parameter parameter) {
        return !parameter.isAnnotationPresent(Returned.class) && !parameter.isAnnotationPresent(Thrown.class)
                && !parameter.isAnnotationPresent(Proxy.class);
    }
}
