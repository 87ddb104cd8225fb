/*
 * Runs once at Spring Boot startup, ordered with `@Order(200)` among the application runners, and
 * drives the hook and agent setup in a fixed sequence. It runs the advice-container and
 * application runners, starts the agent, loads hook definitions and then scans `com.zalmevel` by
 * reflection for `@WeaHookApi` types and methods and for `@WeaHookDef` types. The scan collects
 * its results into the two static sets; these are then serialised to JSON, encoded and sent to
 * three async queues together with the advice container's mode hooks. An admittance scan then
 * runs. A single StopWatch times every stage, and its printed summary is logged and saved as a log
 * record.
 */
package com.zalmevel.loom.engine.agent;

import cn.hutool.json.JSONUtil;

import com.google.common.collect.Sets;
import com.zalmevel.common.async.bean.AsyncBean;
import com.zalmevel.common.async.producer.client.AsyncClient;
import com.zalmevel.loom.admittance.scanner.AdmittanceScanner;
import com.zalmevel.loom.context.annotation.WeaHook;
import com.zalmevel.loom.context.annotation.WeaHookApi;
import com.zalmevel.loom.context.annotation.WeaHookDef;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.container.LoomAdviceContainer;
import com.zalmevel.loom.context.container.LoomRegHookContainer;
import com.zalmevel.loom.context.domain.WeaHookApiInfo;
import com.zalmevel.loom.context.domain.WeaHookInfo;
import com.zalmevel.loom.context.domain.WeaHookLogInfo;
import com.zalmevel.loom.context.domain.WeaModeHookInfo;
import com.zalmevel.loom.context.listener.EventHookScannerListener;
import com.zalmevel.loom.context.runner.LoomAdviceContainerRunner;
import com.zalmevel.loom.context.runner.LoomApplicationRunner;
import com.zalmevel.loom.context.util.LoomHookLogUtil;
import com.zalmevel.loom.context.util.LoomHookUtil;
import com.zalmevel.loom.engine.agent.boot.LoomAgentBoot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Component
@Order(200)
public class LoomAgentApplicationRunner implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(LoomAgentApplicationRunner.class);

    @Autowired
    LoomAdviceContainerRunner loomAdviceContainerRunner;

    @Autowired
    LoomApplicationRunner loomApplicationRunner;

    @Autowired
    EventHookScannerListener eventHookScannerListener;

    @Autowired
    AdmittanceScanner admittanceScanner;

    @Autowired
    LoomHookUtil loomHookUtil;

    @Autowired
    LoomHookLogUtil loomHookLogUtil;

    /**
     * The service name stamped into every queue message, every hook entry and the stored log.
     */
    @Value("${spring.application.name}")
    private String applicationName;

    @Autowired
    private AsyncClient asyncClient;

    // 方法级别
    public static Set<WeaHookApiInfo> hookApiInfoList = Sets.newHashSet();
    // HookServer级别
    public static Set<WeaHookInfo> hookInfoList = Sets.newHashSet();

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Spring's StopWatch allows only one running task at a time, so each stage is stopped
        // before the watch is handed to LoomRegHookContainer.init, scanHookApiAndHookDef and
        // admittanceScanner, which start their own tasks.
        StopWatch stopWatch = new StopWatch("LoomAgentApplicationRunner");
        //优先加载AdviceContainer
        stopWatch.start("loomAdviceContainerRunner.run");
        loomAdviceContainerRunner.run();
        stopWatch.stop();
        stopWatch.start("loomApplicationRunner.run");
        loomApplicationRunner.run();
        stopWatch.stop();
        //加载agent增强代码
        stopWatch.start("LoomAgentBoot.init agent bytebuddy enhance");
        LoomAgentBoot.init();
        stopWatch.stop();
        //加载全部hookDef
        LoomRegHookContainer.init(stopWatch);
        //加载存在注解API
        scanHookApiAndHookDef(stopWatch);
        //加载LoomModeMethod至Cache,并推送MQ
        stopWatch.start("LoomModeHookSendMQ");
        // Sends the mode hooks only after the advice container runner and agent boot have run.
        insertLoomMethodsInCache();
        stopWatch.stop();
        //扫描全部准入项,并推送MQ
        admittanceScanner.scanAndSendMQ(stopWatch);
        // prettyPrint lists every task recorded above with its time and share of the total.
        String stopWatchStr = stopWatch.prettyPrint();
        //入库
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // The same timestamp is used for creation and update because the record is written only
        // once.
        WeaHookLogInfo hookScanlog = WeaHookLogInfo.builder()
                .serviceName(applicationName)
                .logStr(stopWatchStr)
                .logType("OTHER")
                .createTime(timestamp)
                .updateTime(timestamp)
                .build();
        loomHookLogUtil.saveLog(hookScanlog);
        log.info(stopWatchStr);
    }

    /**
     * 扫描注解WeaHookApi和WeaHookDef
     * @param stopWatch
     */
    private void scanHookApiAndHookDef(StopWatch stopWatch) {
        //注解扫描
        stopWatch.start("scanHookApiAndHookDef Reflections");
        // Only com.zalmevel packages are scanned, and only for annotated types and annotated
        // methods.
        Reflections reflections = new Reflections(
                new ConfigurationBuilder().forPackage("com.zalmevel")
                        .setScanners(Scanners.TypesAnnotated, Scanners.MethodsAnnotated));
        // Building the Reflections index is timed on its own, separate from the lookups that
        // follow.
        stopWatch.stop();
        stopWatch.start("scanHookApiAndHookDef WeaHookApi class Annotation");
        // 查找所有标注了@WeaHookApi注解的类
        Set<Class<?>> hookApiClasses = reflections.getTypesAnnotatedWith(WeaHookApi.class);
        // Each annotated class is handled separately with a null method set, which selects the
        // class branch in addWeaHookApi.
        for (Class<?> hookApiClass : hookApiClasses) {
            addWeaHookApi(hookApiClass, null);
        }
        stopWatch.stop();
        stopWatch.start("scanHookApiAndHookDef WeaHookApi method Annotation");
        // 查找所有标注了@WeaHookApi注解的方法
        Set<Method> hookApiMethods = reflections.getMethodsAnnotatedWith(WeaHookApi.class);
        // All annotated methods go in one call with a null class, which selects the method branch.
        addWeaHookApi(null, hookApiMethods);
        stopWatch.stop();
        stopWatch.start("scanHookApiAndHookDef WeaHookDef class Annotation");
        //处理hookDef
        Set<Class<?>> hookDefClasses = reflections.getTypesAnnotatedWith(WeaHookDef.class);
        for (Class<?> hookDefClass : hookDefClasses) {
            addHookList(hookDefClass);
        }
        stopWatch.stop();
        stopWatch.start("scanHookApiAndHookDef WeaHookApi send MQ");
        //数据回传
        insertWeaHookApiInfoCache();
        // Publishing happens only after both WeaHookApi passes have filled hookApiInfoList.
        stopWatch.stop();
        stopWatch.start("scanHookApiAndHookDef WeaHookDef send MQ");
        //数据回传,
        updateHook();
        stopWatch.stop();
    }

    private void addWeaHookApi(Class<?> hookApiClass, Set<Method> methods) {
        
        // Does nothing when both arguments are empty; when a class is given, the method set is
        // ignored.
        if(hookApiClass!=null || (methods!=null && !methods.isEmpty())) {
            if(hookApiClass!=null){
                WeaHookApi weaHookApi = hookApiClass.getAnnotation(WeaHookApi.class);
                // getMethods returns public methods, including those inherited from Object. Those
                // are filtered out by name below, which also skips any of the class's own methods
                // that share those names.
                Method[] classMethods = hookApiClass.getMethods();
                String module = weaHookApi.module();
                String code = weaHookApi.code();
                String desc = weaHookApi.desc();
                String className = hookApiClass.getName();
                for (Method method : classMethods) {
                    String methodName = method.getName();
                    if("wait".equals(methodName) || "notify".equals(methodName)
                            || "notifyAll".equals(methodName) || "getClass".equals(methodName)
                            || "equals".equals(methodName) || "hashCode".equals(methodName)
                            || "toString".equals(methodName)){
                        continue;
                    }
                    // Every other public method is recorded with the class-level module, code and
                    // description.
                    hookApiInfoList.add(new WeaHookApiInfo(module, className, methodName, code, desc));
                }
            } else {
                for (Method hasAnnotationMethod : methods) {
                    WeaHookApi annotation = hasAnnotationMethod.getAnnotation(WeaHookApi.class);
                    String module = annotation.module();
                    String code = annotation.code();
                    String desc = annotation.desc();
                    // The class recorded is the method's declaring class, which may be a
                    // superclass of the annotated type found by the scan.
                    String className = hasAnnotationMethod.getDeclaringClass().getName();
                    String methodName = hasAnnotationMethod.getName();
                    hookApiInfoList.add(new WeaHookApiInfo(module, className, methodName, code, desc));
                }
            }
        }
    }

    private void addHookList(Class<?> hookDefClass) {
        try {
            WeaHookDef weaHookDef = hookDefClass.getAnnotation(WeaHookDef.class);
            String moduleName = weaHookDef.moduleInfo().getModuleName();
            String appName = weaHookDef.moduleInfo().getAppName();
            int labelId = weaHookDef.moduleInfo().getLabelId();
            // 反射
            Field[] fields = hookDefClass.getFields();
            if (fields.length == 0) {
                return;
            }
            for (Field field : fields) {
                if (field == null) {
                    continue;
                }
                WeaHook weaHook = field.getAnnotation(WeaHook.class);
                if (weaHook == null) {
                    continue;
                }
                // 收集hook定义
                hookInfoList.add(getWeaHookInfo(weaHook, moduleName, labelId, appName));
            }
        } catch (Throwable e) {
        }
    }

    private WeaHookInfo getWeaHookInfo(WeaHook weaHook, String moduleName, int moduleNameLabelId, String appName) {
        WeaHookInfo weaHookInfo = new WeaHookInfo();
        weaHookInfo.setCode(weaHook.code());
        weaHookInfo.setDesc(weaHook.desc());
        weaHookInfo.setDescLabelId(weaHook.descLabelId());
        weaHookInfo.setOwner(weaHook.owner());
        // Request and response types are stored as fully qualified class names, not as Class
        // objects, so they can be serialised to JSON.
        weaHookInfo.setRequestClassPath(weaHook.requestType().getName());
        weaHookInfo.setResponseClassPath(weaHook.responseType().getName());
        weaHookInfo.setModuleNameLabelId(moduleNameLabelId);
        weaHookInfo.setModuleName(moduleName);
        weaHookInfo.setAppName(appName);
        weaHookInfo.setServiceName(applicationName);
        return weaHookInfo;
    }

    /**
     * 开关定义
     * 初始化
     */
    public void updateHook() {
        AsyncBean<String> asyncBean = new AsyncBean<>();
        // The queue name is ECODE_QUEUE_NAME, an underscore and the hook-definition suffix. The
        // payload is the JSON map passed through loomHookUtil.encodeStr.
        asyncBean.setQueue(LoomConstant.ECODE_QUEUE_NAME + "_" + LoomConstant.UPDATE_HOOK_DEF_QUEUE);
        Map<String, Object> map = new HashMap<>();
        map.put("applicationName", applicationName);
        map.put("hookInfoList", hookInfoList);
        asyncBean.setMessage(loomHookUtil.encodeStr(JSONUtil.toJsonStr(map)));
        asyncClient.send(asyncBean);
    }

    /**
     * 推送WeaHookApi
     */
    public void insertWeaHookApiInfoCache() {
        // 二开开关定义缓存到远程
        AsyncBean<String> asyncBean = new AsyncBean<>();
        asyncBean.setQueue(LoomConstant.ECODE_QUEUE_NAME + "_" + LoomConstant.UPDATE_HOOK_API_QUEUE);
        Map<String, Object> map = new HashMap<>();
        map.put("applicationName", applicationName);
        // The set is copied into a new HashSet before serialisation.
        map.put("hookApiInfoSet", new HashSet<>(hookApiInfoList));
        asyncBean.setMessage(loomHookUtil.encodeStr(JSONUtil.toJsonStr(map)));
        asyncClient.send(asyncBean);
    }

    /**
     * 推送loom增强类
     */
    public void insertLoomMethodsInCache() {
        List<WeaModeHookInfo> modeHooks = LoomAdviceContainer.getModeHooks();
        // Sets the service name on the container's own objects before they are sent.
        modeHooks.forEach(v -> v.setServiceName(applicationName));
        Map<String, Object> map = new HashMap<>();
        map.put("applicationName", applicationName);
        map.put("modeHooks", modeHooks);
        AsyncBean<String> asyncBean = new AsyncBean<>();
        asyncBean.setQueue(LoomConstant.ECODE_QUEUE_NAME + "_" + LoomConstant.UPDATE_MODE_HOOK_QUEUE);
        asyncBean.setMessage(loomHookUtil.encodeStr(JSONUtil.toJsonStr(map)));
        asyncClient.send(asyncBean);
    }


}
