package com.zalmevel.loom.context.container;

import cn.hutool.core.util.ReflectUtil;

import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.context.cache.BaseHolder;
import com.zalmevel.loom.context.register.AbstractRegHookEvent;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * RegHook容器<br/>
 * 缓存当前已注册的模块和事件<br/>
 */
public class LoomRegHookContainer {

    private static final Logger log = LoggerFactory.getLogger(LoomRegHookContainer.class);

    // 模块 => 事件 => 处理器列表(同步)
    public static final Map<String, Map<String, List<AbstractRegHookEvent>>> moduleRegHookEventMap = new ConcurrentHashMap<>();

    //  异步
    public static final Map<String, Map<String, List<AbstractRegHookEvent>>> moduleRegHookAsyncEventMap = new ConcurrentHashMap<>();

    // module+":"+event => 注解列表
    public static final Map<String, List<RegHook>> regHookAnnoMap = new ConcurrentHashMap<>();

    // 注解 => 处理器
    public static final Map<RegHook, AbstractRegHookEvent> methodMap = new ConcurrentHashMap<>();

    /**
     * 根据优先级,对待注册的方法进行从小到大排序<br/>
     * e.g. priority: 1,2,3
     *
     * @param source
     * @return
     */
    private static List<AbstractRegHookEvent> resortHandleList(List<AbstractRegHookEvent> source) {
        // Sorts in place, ascending by order, e.g. 3,1,2 becomes 1,2,3. The same list is returned.
        source.sort(Comparator.comparingInt(x -> x.order));
        return source;
    }


    private static void addEventToMap(RegHook regHook, Class<?> clsHooks) {
        // The async flag on the annotation decides which of the two maps receives the handler.
        Map<String, Map<String, List<AbstractRegHookEvent>>> eventMap = regHook.async() ? moduleRegHookAsyncEventMap : moduleRegHookEventMap;

        // The handler is the Spring bean of the annotated class, so it is shared with the rest of
        // the context.
        AbstractRegHookEvent eventHandle = (AbstractRegHookEvent) BaseHolder.getApplicationContext().getBean(clsHooks, null);
        Map<String, List<AbstractRegHookEvent>> stringAbstractRegHookEventMap = eventMap.get(regHook.module());
        if (Objects.isNull(stringAbstractRegHookEventMap)) {
            stringAbstractRegHookEventMap = new ConcurrentHashMap<>();
        }
        List<AbstractRegHookEvent> abstractRegHookEvents = stringAbstractRegHookEventMap.get(regHook.event());
        if (Objects.isNull(abstractRegHookEvents)) {
            abstractRegHookEvents = new CopyOnWriteArrayList<>();
        }

        // Annotation values are copied into the handler's fields by name. If one is missing, the
        // failure is only logged. Fields written before it keep their values, and the handler is
        // still registered.
        try {
            Field eventModule = ReflectUtil.getField(eventHandle.getClass(), "eventModule");
            Field eventName = ReflectUtil.getField(eventHandle.getClass(), "eventName");
            Field eventOrder = ReflectUtil.getField(eventHandle.getClass(), "order");
            Field eventDescr = ReflectUtil.getField(eventHandle.getClass(), "descr");
            eventModule.setAccessible(true);
            eventName.setAccessible(true);
            eventOrder.setAccessible(true);
            eventDescr.setAccessible(true);
            eventModule.set(eventHandle, regHook.module());
            eventName.set(eventHandle, regHook.event());
            eventOrder.set(eventHandle, regHook.order());
            eventDescr.set(eventHandle, regHook.descr());
        } catch (Exception e) {
            log.error("属性写入异常: ", e);
        }

        // The order field must be written before this point, because the sort below reads it.
        abstractRegHookEvents.add(eventHandle);
        stringAbstractRegHookEventMap.put(regHook.event(), resortHandleList(abstractRegHookEvents));
        // New inner maps and lists are created when absent and only stored here, after the handler
        // has been added.
        eventMap.put(regHook.module(), stringAbstractRegHookEventMap);

        // Keyed by the annotation instance, one handler per annotated class.
        methodMap.put(regHook, eventHandle);
    }

    /**
     * 初始化构造
     *
     */
    public static void init() {

        StopWatch stopWatch = new StopWatch("初始化RegHook容器");
        stopWatch.start("获取com.weaver.seconddev包下所有RegHook注解的类");
        // Only classes under this package are scanned.
        Reflections reflections = new Reflections("com.zalmevel.seconddev");
        Set<Class<?>> classes = reflections.getTypesAnnotatedWith(RegHook.class);
        stopWatch.stop();

        stopWatch.start("遍历所有注册的RegHook");
        for (Class<?> clsHooks : classes) {

            RegHook regHook = clsHooks.getAnnotation(RegHook.class);

            // Key is module and event joined by a colon, e.g. module "m" and event "e" give "m:e".
            // Several classes may share one key.
            List<RegHook> regHooks = regHookAnnoMap.get(regHook.module() + ":" + regHook.event());
            if (Objects.isNull(regHooks)) {
                regHooks = new CopyOnWriteArrayList<>();
            }
            regHooks.add(regHook);
            regHookAnnoMap.put(regHook.module() + ":" + regHook.event(), regHooks);

            // 将对应方法添加至容器
            addEventToMap(regHook, clsHooks);
        }
        // Counts distinct module:event keys, not annotated classes.
        log.info("RegHook 注册模块共计 {} ", regHookAnnoMap.size());
        log.info("RegHook容器 初始化完成 {}", stopWatch);
    }

}
