/*
 * Returns a per-thread cached object for a class. It takes a bean from the Spring context when the
 * class has beans; otherwise it creates the object by reflection and injects ILoomHook beans into
 * matching fields. The cache is a ThreadLocal map, so each thread resolves and keeps its own entry
 * per class, then reuses it on later calls. BaseHolder must already hold the application context.
 */
package com.zalmevel.loom.context.cache;

import com.zalmevel.loom.api.inter.ILoomHook;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 该类的实例通过该类获取
 */
public class LoomInstanceCache {
    /**
     * 当前线程缓存的实例，key为实例所在的类
     **/
    private static final ThreadLocal<HashMap<Class<?>, Object>> instanceCache = new ThreadLocal<>();

    /**
     * @param declaringClass 实例所在的类
     */
    public static Object getInstance(Class<?> declaringClass) throws InstantiationException, IllegalAccessException {
        // The map is created lazily on a thread's first call and is never cleared here.
        if (instanceCache.get() == null) {
            instanceCache.set(new HashMap<>());
        }
        Object o = instanceCache.get().get(declaringClass);
        if (o == null) {
            //优先从Spring容器中获取，否则自行实例化并注入ILoomHook字段
            Object value = null;
            if (!BaseHolder.getApplicationContext().getBeansOfType(declaringClass).isEmpty()){

                Map<String, ?> beansOfTypeMap = BaseHolder.getApplicationContext().getBeansOfType(declaringClass);

                // With exactly one bean its single entry is used; with several, the bean whose
                // name equals the class's fully qualified name is requested.
                if (beansOfTypeMap.size() == 1){

                    value = beansOfTypeMap.get(beansOfTypeMap.keySet().toArray()[0]);

                }else {

                    value = BaseHolder.getApplicationContext().getBean(declaringClass.getName(), declaringClass);

                }

            }else {

                // Requires an accessible no-argument constructor, otherwise the declared
                // exceptions propagate to the caller.
                value = declaringClass.newInstance();

                for (Field declaredField : declaringClass.getDeclaredFields()) {

                    Class<?> inter = declaredField.getType();

                    // Every declared field is checked against every ILoomHook bean. The field is
                    // set when its type equals the bean's class or an interface that class
                    // directly declares; when several beans match, the last one iterated wins.
                    Map<String, ILoomHook> beansOfType = BaseHolder.getApplicationContext().getBeansOfType(ILoomHook.class);

                    for (Map.Entry<String, ILoomHook> entry : beansOfType.entrySet()){

                            Class<?>[] interfaces = entry.getValue().getClass().getInterfaces();

                            // also for a bean class that declares no interface itself
                            if (inter.equals(entry.getValue().getClass())){
                                declaredField.setAccessible(true);
                                declaredField.set(value,entry.getValue());
                            }

                            for (Class<?> anInterface : interfaces) {

                                if (inter.equals(anInterface)){

                                    declaredField.setAccessible(true);
                                    declaredField.set(value,entry.getValue());

                                }

                            }

                    }

                }

            }

            // Stored only for this thread, so another thread asking for a class with no beans
            // builds its own instance.
            instanceCache.get().put(declaringClass, value);
            o = value;

        }
        return o;
    }
}
