package com.zalmevel.loom.context.cache;

import com.zalmevel.loom.api.inter.ILoomHook;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 代理类实例缓存类
 *
 */
public class LoomInstanceCache {
    private static final ThreadLocal<HashMap<Class<?>, Object>> conn = new ThreadLocal<>();

    public static Object getInstance(Class<?> declaringClass) throws InstantiationException, IllegalAccessException {
        if (conn.get() == null) {
            conn.set(new HashMap<>());
        }
        Object res = conn.get().get(declaringClass);
        if (res == null) {
            Object value = null;
            // A Spring bean is fetched by the class's full name as bean name, so the lookup fails
            // if the bean is registered under another name.
            if (!BaseHolder.getApplicationContext().getBeansOfType(declaringClass).isEmpty()) {
                value = BaseHolder.getApplicationContext().getBean(declaringClass.getName(), declaringClass);
            } else {
                // Requires a no-arg constructor. Each declared field whose type is a hook's own
                // class or one of its directly implemented interfaces gets that hook. If several
                // hooks match, the last one iterated wins.
                value = declaringClass.newInstance();
                //注入相关属性
                for (Field declaredField : declaringClass.getDeclaredFields()) {
                    Class<?> fieldType = declaredField.getType();
                    Map<String, ILoomHook> beansOfType = BaseHolder.getApplicationContext().getBeansOfType(ILoomHook.class);
                    for (Map.Entry<String, ILoomHook> entry : beansOfType.entrySet()) {
                        Class<?>[] interfaces = entry.getValue().getClass().getInterfaces();//获取hook实现的接口
                        for (Class<?> anInterface : interfaces) {
                            if (fieldType.equals(entry.getValue().getClass()) || fieldType.equals(anInterface)) {
                                declaredField.setAccessible(true);
                                declaredField.set(value, entry.getValue());
                            }
                        }
                    }
                }
            }
            conn.get().put(declaringClass, value);
            res = value;
        }
        return res;
    }
}
