/*
 * Scans com.zalmevel.seconddev once per start for two families of hook classes:
 * @RegHook/@RegHookExec classes that directly extend AbstractRegHookEvent, and
 * @WeaHookReg/@WeaHookExec classes that directly extend RegHookEvent. For each it fetches the
 * Spring bean, copies the annotation attributes onto it, and records a WeaModeHookInfo descriptor
 * in REG_HOOKS_LIST or WEA_REG_HOOK_LIST. The first family is indexed by async flag, module and
 * event, and the second by sync flag and code, with each list kept sorted by order. Callers read
 * handlers through getModuleRegHookMap and getRegHookEventListByCode, and insertHookMap and
 * removeHookMap change the second index after the scan. Beans come from BaseHolder's application
 * context, so init needs that context to be ready.
 */
package com.zalmevel.loom.context.container;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.api.annotation.RegHookExec;
import com.zalmevel.loom.context.annotation.WeaHookExec;
import com.zalmevel.loom.context.annotation.WeaHookReg;
import com.zalmevel.loom.context.cache.BaseHolder;
import com.zalmevel.loom.context.common.util.PathUtil;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.domain.WeaModeHookInfo;
import com.zalmevel.loom.context.register.AbstractRegHookEvent;
import com.zalmevel.loom.context.register.RegHookEvent;
import com.zalmevel.loom.context.util.LoomHookUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * 扫描对外注册的老埋点钩子
 * 本地注册事件存放位置
 */
public class LoomRegHookContainer {

    private static final Logger log = LoggerFactory.getLogger(LoomRegHookContainer.class);

    /**
     * Volatile so the unlocked check in init() sees a value set inside the synchronized overload.
     */
    private static volatile boolean hasInit = false;

    /**
     * 本地注册同步事件存放处
     */
    private static final Map<String, Map<String, List<AbstractRegHookEvent>>> moduleRegHookEventMap = new ConcurrentHashMap<>();
    /**
     * 本地注册异步事件存放处
     */
    private static final Map<String, Map<String, List<AbstractRegHookEvent>>> moduleRegHookAsyncEventMap = new ConcurrentHashMap<>();

    public static final Map<String, List<RegHook>> regHookAnnoMap = new ConcurrentHashMap<>();

    public static final List<WeaModeHookInfo> REG_HOOKS_LIST = new ArrayList<>();
    public static final List<WeaModeHookInfo> WEA_REG_HOOK_LIST = new ArrayList<>();

    /**
     * Code to handlers, each list sorted ascending by order; lists created by insertHookMap are
     * plain ArrayLists.
     */
    public static final Map<String, List<RegHookEvent>> synchookListMap = Maps.newConcurrentMap();
    public static final Map<String, List<RegHookEvent>> asynchookListMap = Maps.newConcurrentMap();

    /**
     * Returns null when no list exists for the code, unlike getModuleRegHookMap, which returns an
     * empty list.
     */
    public static List<RegHookEvent> getRegHookEventListByCode(boolean sync, String code){
        if(sync){
            return LoomRegHookContainer.synchookListMap.get(code);
        } else {
            return LoomRegHookContainer.asynchookListMap.get(code);
        }
    }

    /**
     * Keyed by annotation instance, by identity: two classes with equal annotations keep their own
     * handle. Every registration updates it, even when the handle was already in the event list.
     */
    public static final Map<RegHook, AbstractRegHookEvent> methodMap = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * 获取注册事件
     * @param async
     * @param moduleName
     * @param eventName
     * @return
     */
    public static List<AbstractRegHookEvent> getModuleRegHookMap(boolean async, String moduleName, String eventName) {
        // A missing module or event yields a fresh empty list; otherwise the live registry list is
        // returned, not a copy.
        List<AbstractRegHookEvent> res = Lists.newArrayList();
        Map<String, List<AbstractRegHookEvent>> moduleEventMap;
        if (async){
            moduleEventMap = LoomRegHookContainer.moduleRegHookAsyncEventMap.get(moduleName);
        }else {
            moduleEventMap = LoomRegHookContainer.moduleRegHookEventMap.get(moduleName);
        }
        if(Objects.isNull(moduleEventMap)){
            return res;
        }
        List<AbstractRegHookEvent> hookEvents = moduleEventMap.get(eventName);
        if (Objects.isNull(hookEvents)) {
            return res;
        }
        return hookEvents;
    }

    /**
     * 按order排序
     * @return
     */
    private static List<AbstractRegHookEvent> resortHandleList(List<AbstractRegHookEvent> source) {
        // 排序
        source.sort(Comparator.comparingInt(AbstractRegHookEvent::getOrder));
        // Sorting happens in place and the same list is returned, so the caller can store it
        // directly; the sort is stable, so handlers with equal order keep their insertion order.
        return source;
    }

    /**
     * Chooses the async or sync registry by regHook.async() and takes the handler from the Spring
     * context by class.
     */
    private static void addEventToMap(RegHook regHook, Class<?> clsHooks, String secJarName, String exec_tks) {
        Map<String, Map<String, List<AbstractRegHookEvent>>> eventMap = regHook.async() ? moduleRegHookAsyncEventMap : moduleRegHookEventMap;
        AbstractRegHookEvent eventHandle = (AbstractRegHookEvent) BaseHolder.getApplicationContext().getBean(clsHooks, null);

        // Newly created inner maps and lists are only stored when the handle is added below, so
        // nothing empty is left in the registry.
        Map<String, List<AbstractRegHookEvent>> stringAbstractRegHookEventMap = eventMap.get(regHook.module());
        if (Objects.isNull(stringAbstractRegHookEventMap)) {
            stringAbstractRegHookEventMap = new ConcurrentHashMap<>();
        }
        List<AbstractRegHookEvent> abstractRegHookEvents = stringAbstractRegHookEventMap.get(regHook.event());
        if (Objects.isNull(abstractRegHookEvents)) {
            abstractRegHookEvents = new CopyOnWriteArrayList<>();
        }
        // A failing setter is logged and registration continues with whatever attributes were
        // already set.
        try {
            eventHandle.setOrder(regHook.order());
            eventHandle.setEventName(regHook.event());
            eventHandle.setEventModule(regHook.module());
            eventHandle.setDescr(regHook.descr());
            eventHandle.setAsync(regHook.async());
            eventHandle.setStatus(regHook.status());
            eventHandle.setSecClazz(clsHooks.getName());
            eventHandle.setSecJar(secJarName);
            eventHandle.setEnableLog(regHook.enableLog());
            eventHandle.setExec_tks(exec_tks);
        } catch (Exception e) {
            log.error("属性写入异常: ", e);
        }

        // A handle already in the list, by equals, is not added again and the list is not
        // re-sorted.
        if (!abstractRegHookEvents.contains(eventHandle)) {
            abstractRegHookEvents.add(eventHandle);
            // 排序
            stringAbstractRegHookEventMap.put(regHook.event(), resortHandleList(abstractRegHookEvents));
            eventMap.put(regHook.module(), stringAbstractRegHookEventMap);
        }
        methodMap.put(regHook, eventHandle);
    }

    /**
     * 初始化构造
     *
     */
    public static void init() {
        // Fast path without locking; the synchronized overload checks again.
        if (hasInit) {
            return;
        }
        StopWatch stopWatch = new StopWatch("初始化RegHook容器");
        init(stopWatch);
        // Counts distinct "module:event" codes, not classes.
        log.info("RegHook 注册模块共计 {} ", regHookAnnoMap.size());
        log.info("RegHook容器 初始化完成 {}", stopWatch);
    }

    /**
     * Fills the registries once per start: LoomAgentApplicationRunner and EventHookScannerListener
     * both call it, and later calls return at once.
     */
    public static synchronized void init(StopWatch stopWatch) {
        if (hasInit) {
            return;
        }
        // The flag is set before scanning, so an exception thrown mid-scan leaves the registries
        // partly filled and later calls skip the scan.
        hasInit = true;
        // 获取包下所有的 Hooks
        stopWatch.start("LoomRegHookContainer.init Reflections ergodic com.zalmevel.seconddev");

        // Only classes under com.zalmevel.seconddev are found.
        Reflections reflections = new Reflections("com.zalmevel.seconddev");
        stopWatch.stop();

        stopWatch.start("LoomRegHookContainer.init RegHook registry");

        // 注册老埋点钩子
        Set<Class<?>> classes = reflections.getTypesAnnotatedWith(RegHook.class);
        // Adding to the Set means a class carrying both annotations is visited only once.
        classes.addAll(reflections.getTypesAnnotatedWith(RegHookExec.class));
        for (Class<?> clsHooks : classes) {
            RegHookExec regHookExec = clsHooks.getAnnotation(RegHookExec.class);
            RegHook regHook;
            // When both annotations are present, @RegHookExec wins and is converted into a
            // RegHook.
            if (regHookExec != null) {
                regHook = LoomHookUtil.transRegHook(regHookExec);  // 注解转换
            } else {
                regHook = clsHooks.getAnnotation(RegHook.class);
            }
            String module = regHook.module();
            String event = regHook.event();
            String superClassName = clsHooks.getSuperclass().getName();
            // Only direct subclasses pass this exact superclass-name check, and a blank module or
            // event makes the class be skipped.
            if ("com.zalmevel.loom.context.register.AbstractRegHookEvent".equals(superClassName) && !module.trim().isEmpty() && !event.trim().isEmpty()) {
                // The index key uses a colon, while the descriptor built in insertRegHooksMap uses
                // an underscore, e.g. module "crm", event "save" gives "crm:save" here and
                // "crm_save" there.
                String code = module + ":" + event;
                List<RegHook> regHooks = regHookAnnoMap.get(code);
                if (Objects.isNull(regHooks)) {
                    regHooks = new CopyOnWriteArrayList<>();
                }
                regHooks.add(regHook);
                regHookAnnoMap.put(code, regHooks);
                String secJarName = PathUtil.getJarNameByClazz(clsHooks);
                String[] tenantKeys = regHook.tenantKeys();
                // A TreeSet removes duplicate tenant keys and sorts them before joining, e.g.
                // {"b","a","b"} becomes "a,b"; no keys give an empty string.
                String exec_tks = StringUtils.join(new TreeSet<>(Arrays.asList(tenantKeys)), ",");
                insertRegHooksMap(clsHooks.getName(), secJarName, exec_tks, regHook);
                addEventToMap(regHook, clsHooks, secJarName, exec_tks);
            }
        }
        stopWatch.stop();

        // Reuses the same scan result; each StopWatch task must be stopped before the next start,
        // or Spring's StopWatch throws IllegalStateException.
        scanWeaHookReg(reflections, stopWatch);

        log.info("RegHook 注册老埋点钩子共计:{} WeaHookReg 注册新埋点钩子共计:{}", REG_HOOKS_LIST.size(), WEA_REG_HOOK_LIST.size());
    }

    /**
     * Builds a descriptor for one old-style hook; isSync is "1" when the annotation is not async,
     * and any error is logged and swallowed.
     */
    private static void insertRegHooksMap(String hookRegClassName,String secJarName,String exec_tks,RegHook regHook){
        try {
            String module = regHook.module();
            String event = regHook.event();
            boolean sync = !regHook.async();
            int order = regHook.order();
            boolean status = regHook.status();
            boolean enableLog = regHook.enableLog();
            String code = module + "_" + event;
            WeaModeHookInfo modeHookInfo = WeaModeHookInfo.builder()
                    .secClazz(hookRegClassName)
                    .hook_status(status)
                    .hookType(LoomConstant.REG_HOOK.toLowerCase())
                    .hookPath(code).orderNum(order).isSync(sync ? "1" : "0")
                    .secJar(secJarName)
                    .exec_tks(exec_tks)
                    .enableLog(enableLog).build();

            if (!REG_HOOKS_LIST.contains(modeHookInfo)) {
                REG_HOOKS_LIST.add(modeHookInfo);
            }
        }catch (Exception e){
            log.error("LoomRegHookContainer init insertRegHooksMap Error:",e);
        }
    }

    private static void scanWeaHookReg(Reflections reflections, StopWatch stopWatch) {
        stopWatch.start("LoomRegHookContainer.init WeaHookReg registry");
        // 注册新埋点钩子
        Set<Class<?>> weaHookRegClasses = reflections.getTypesAnnotatedWith(WeaHookReg.class);
        weaHookRegClasses.addAll(reflections.getTypesAnnotatedWith(WeaHookExec.class));
        for (Class<?> weaHookRegClass : weaHookRegClasses) {
            String weaHookRegClassName = weaHookRegClass.getName();
            String superClassName = weaHookRegClass.getSuperclass().getName();
            WeaHookExec weaHookExec = weaHookRegClass.getAnnotation(WeaHookExec.class);
            WeaHookReg weaHookReg;
            if (weaHookExec != null) {
                weaHookReg = LoomHookUtil.transWeaHookReg(weaHookExec);
            } else {
                weaHookReg = weaHookRegClass.getAnnotation(WeaHookReg.class);
            }
            // Each class has its own try, so an exception for one class is logged and the loop
            // moves on to the next.
            try {
                String code = weaHookReg.code();
                if ("com.zalmevel.loom.context.register.RegHookEvent".equals(superClassName) && !code.trim().isEmpty()) {
                    String secJarName = PathUtil.getJarNameByClazz(weaHookRegClass);
                    // Attributes are written onto the bean in putWeaRegHookMap before it is
                    // indexed, so the sort in insertHookMap uses the annotation's order.
                    RegHookEvent regHookEvent = (RegHookEvent) BaseHolder.getApplicationContext().getBean(weaHookRegClass, null);
                    putWeaRegHookMap(weaHookReg, regHookEvent, weaHookRegClassName, secJarName);
                    boolean sync = weaHookReg.sync();
                    insertHookMap(sync, code, regHookEvent);
                }
            } catch (Exception e) {
                log.error("LoomAdviceContainer scanWeaHookReg weaHookRegClassName:{} superClassName{} ERROR:{}", weaHookRegClassName, superClassName, e);
            }
        }
        stopWatch.stop();
    }

    /**
     * Creates the code's list on first use; a hook already present by equals is ignored, and every
     * add re-sorts, e.g. adding orders 5 then 1 gives [1, 5].
     */
    public static void insertHookMap(boolean sync, String code, RegHookEvent hook){
        List<RegHookEvent> hookEventList = getRegHookEventListByCode(sync, code);
        if(hookEventList == null){
            hookEventList = Lists.newArrayList();
            if(sync){
                synchookListMap.put(code, hookEventList);
            }else {
                asynchookListMap.put(code, hookEventList);
            }
        }
        if(!hookEventList.contains(hook)){
            hookEventList.add(hook);
            hookEventList.sort(Comparator.comparingInt(RegHookEvent::getOrder));
        }
    }

    /**
     * Does nothing when the code has no list or the hook is absent; an emptied list stays in the
     * map.
     */
    public static void removeHookMap(boolean sync, String code, RegHookEvent hook){
        List<RegHookEvent> hookEventList = getRegHookEventListByCode(sync, code);
        if(hookEventList != null && hookEventList.contains(hook)){
            hookEventList.remove(hook);
            hookEventList.sort(Comparator.comparingInt(RegHookEvent::getOrder));
        }
    }

    /**
     * Copies the annotation attributes onto the handler bean and records a matching descriptor,
     * with tenant keys normalised the same way as in init.
     */
    private static void putWeaRegHookMap(WeaHookReg weaHookReg, RegHookEvent regHookEvent, String weaHookRegClassName,String secJarName){
        String code = weaHookReg.code();
        int order = weaHookReg.order();
        boolean sync = weaHookReg.sync();
        boolean status = weaHookReg.status();
        boolean enableLog = weaHookReg.enableLog();
        String[] tenantKeys = weaHookReg.tenantKeys();
        String exec_tks = StringUtils.join(new TreeSet<>(Arrays.asList(tenantKeys)), ",");

        regHookEvent.setOrder(order);
        regHookEvent.setCode(code);
        regHookEvent.setSync(sync);
        regHookEvent.setStatus(status);
        regHookEvent.setSecJar(secJarName);
        regHookEvent.setSecClazz(weaHookRegClassName);
        regHookEvent.setEnableLog(enableLog);
        regHookEvent.setExec_tks(exec_tks);

        WeaModeHookInfo modeHookInfo = WeaModeHookInfo.builder()
                .secClazz(weaHookRegClassName)
                .hook_status(status)
                .hookType(LoomConstant.REG_HOOK.toLowerCase())
                .hookPath(code)
                .orderNum(order)
                .isSync(sync ? "1" : "0")
                .secJar(secJarName)
                .exec_tks(exec_tks)
                .enableLog(enableLog)
                .build();

        // Skips the descriptor if an equal one is already listed.
        if (!WEA_REG_HOOK_LIST.contains(modeHookInfo)) {
            WEA_REG_HOOK_LIST.add(modeHookInfo);
        }
    }
}
