/*
 * Scans the com.zalmevel package for types and methods carrying the two admittance annotations,
 * turns them into strings grouped by service name, and sends both groups as one encoded JSON
 * message on an async queue. RPC entries take the form interface#method#group#version, and a
 * class-level mark uses ALL as its method. Sapi entries join a class-level /sapi path to each
 * method-level mapping path. Results build up in two static maps that are shared by every instance
 * and never cleared here, so a second scan adds to the first. scanAndSendMQ runs the whole
 * pipeline, and getAdmittanceInfo hands out the same live maps.
 */
package com.zalmevel.loom.admittance.scanner;

import cn.hutool.json.JSONUtil;

import com.zalmevel.common.async.bean.AsyncBean;
import com.zalmevel.common.async.producer.client.AsyncClient;
import com.zalmevel.loom.admittance.annotation.WeaSecondRpcAdmittance;
import com.zalmevel.loom.admittance.annotation.WeaSecondSapiAdmittance;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.util.LoomHookUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Component
public class AdmittanceScanner {
    private static final Logger log = LoggerFactory.getLogger(AdmittanceScanner.class);

    @Autowired
    LoomHookUtil loomHookUtil;

    @Autowired
    private AsyncClient asyncClient;

    /**
     * Maps a service name to the full sapi URLs found for it; a plain HashMap with no
     * synchronization.
     */
    private static final Map<String, Set<String>> SAPI_ADMITTANCE_INFO = new HashMap<>();

    /**
     * Maps a service name to its interface#method#group#version strings.
     */
    private static final Map<String, Set<String>> DUBBO_ADMITTANCE_INFO = new HashMap<>();

    /**
     * Scans com.zalmevel, records each phase on the caller's StopWatch, then sends both maps. Any
     * task still running is stopped first because start() throws IllegalStateException while a
     * task is open.
     */
    public void scanAndSendMQ(StopWatch stopWatch){
        try{
            if (stopWatch.isRunning()) {
                stopWatch.stop();
            }
            stopWatch.start("AdmittanceScanner Reflections");
            // Only the TypesAnnotated and MethodsAnnotated scanners are configured, which is
            // enough for the two kinds of query made below.
            Reflections reflections = new Reflections(new ConfigurationBuilder().forPackage("com.zalmevel").setScanners(Scanners.TypesAnnotated,Scanners.MethodsAnnotated));
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance class Annotation");
            Set<Class<?>> admittanceRpcClasses = reflections.getTypesAnnotatedWith(WeaSecondRpcAdmittance.class);
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance class addAdmittanceClassInfo");
            // Class-level RPC entries are added before method-level ones, so a later method entry
            // under an existing ALL with the same interface, group and version is skipped by
            // addDubboInterface.
            addAdmittanceClassInfo(admittanceRpcClasses, "dubbo");
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance method Annotation");
            Set<Method> admittanceRpcMethods= reflections.getMethodsAnnotatedWith(WeaSecondRpcAdmittance.class);
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance method addAdmittanceMethodInfo");
            addAdmittanceMethodInfo(admittanceRpcMethods, "dubbo");
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance class Annotation");
            Set<Class<?>> admittanceSapiClasses = reflections.getTypesAnnotatedWith(WeaSecondSapiAdmittance.class);
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance class addAdmittanceClassInfo");
            addAdmittanceClassInfo(admittanceSapiClasses, "sapi");
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance method Annotation");
            Set<Method> admittanceSapiMethods= reflections.getMethodsAnnotatedWith(WeaSecondSapiAdmittance.class);
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance method addAdmittanceMethodInfo");
            addAdmittanceMethodInfo(admittanceSapiMethods, "sapi");
            stopWatch.stop();
            stopWatch.start("AdmittanceScanner WeaSecondAdmittance sendAdmittanceInfo");
            sendAdmittanceInfo();
            stopWatch.stop();
            log.info(stopWatch.prettyPrint());
        } catch (IllegalStateException e) {
            // Only the StopWatch's IllegalStateException is wrapped; other exceptions propagate
            // unchanged.
            throw new RuntimeException(e);
        }finally {
            // Runs even on failure, so the caller's watch is never left with an open task.
            if (stopWatch.isRunning()) {
                stopWatch.stop();
            }
        }
    }



    /**
     * A sapi class contributes URLs only when it has a class-level RequestMapping with at least
     * one sapi path; otherwise its service name still gets a key, possibly with an empty set.
     */
    private void addAdmittanceClassInfo(Set<Class<?>> admittanceClasses,String type) {
        for (Class<?> admittanceClass : admittanceClasses) {
            if ("sapi".equals(type)){
                WeaSecondSapiAdmittance classAnnotation = admittanceClass.getAnnotation(WeaSecondSapiAdmittance.class);
                Set<String> sapiUrls = new HashSet<>();

                 RequestMapping requestMapping = admittanceClass.getAnnotation(RequestMapping.class);
                    if (requestMapping != null) {
                        // 获取类级别的 URL 映射
                        List<String> classUrlList = getUrlsByRequestMapping(requestMapping);
                        if (!classUrlList.isEmpty()) {
                            // 遍历所有方法，获取方法级别的 URL 映射
                            Method[] methods = admittanceClass.getMethods();
                            // 获取所有方法的URL
                            Set<String> methodUrls = getMethodUrls(methods);
                            sapiUrls.addAll(getSapiUrls(classUrlList, methodUrls));
                        }
                    }
                // Merges into the existing set, so several classes sharing one service name add up
                // rather than overwrite.
                if (SAPI_ADMITTANCE_INFO.containsKey(classAnnotation.serviceName())){
                    Set<String> interfaceSet = SAPI_ADMITTANCE_INFO.get(classAnnotation.serviceName());
                    interfaceSet.addAll(sapiUrls);
                }else {
                    SAPI_ADMITTANCE_INFO.put(classAnnotation.serviceName(), sapiUrls);
                }
            }else if ("dubbo".equals(type)){
                Set<String> interfaceList;
                WeaSecondRpcAdmittance classAnnotation = admittanceClass.getAnnotation(WeaSecondRpcAdmittance.class);
                String group = classAnnotation.group();
                String version = classAnnotation.version();
                if (DUBBO_ADMITTANCE_INFO.containsKey(classAnnotation.serviceName())){
                    interfaceList = DUBBO_ADMITTANCE_INFO.get(classAnnotation.serviceName());
                }else {
                    interfaceList = new HashSet<>();
                }
                // A null method makes the entry ALL, which covers the whole interface.
                getDubboInterfaceListByClassAndMethod(interfaceList, admittanceClass,null,group,version);
                DUBBO_ADMITTANCE_INFO.put(classAnnotation.serviceName(), interfaceList);
            }

        }
    }

    /**
     * Same as the class pass, but each sapi method uses its declaring class's RequestMapping and
     * only its own mappings, and each RPC method records its exact signature.
     */
    private void addAdmittanceMethodInfo(Set<Method> admittanceMethods,String type) {
        for (Method admittanceMethod : admittanceMethods) {
            if ("sapi".equals(type)){
                WeaSecondSapiAdmittance methodAnnotation = admittanceMethod.getAnnotation(WeaSecondSapiAdmittance.class);
                Set<String> sapiUrls = new HashSet<>();

                        RequestMapping requestMapping = admittanceMethod.getDeclaringClass().getAnnotation(RequestMapping.class);
                        if (requestMapping != null) {
                        // 获取类级别的 URL 映射
                        List<String> classUrlList = getUrlsByRequestMapping(requestMapping);
                        if (!classUrlList.isEmpty()) {
                            Set<String> methodUrls = getMethodUrls(admittanceMethod);
                            sapiUrls.addAll(getSapiUrls(classUrlList, methodUrls));
                        }
                        }
                if (SAPI_ADMITTANCE_INFO.containsKey(methodAnnotation.serviceName())){
                    Set<String> interfaceSet = SAPI_ADMITTANCE_INFO.get(methodAnnotation.serviceName());
                    interfaceSet.addAll(sapiUrls);
                }else {
                    SAPI_ADMITTANCE_INFO.put(methodAnnotation.serviceName(), sapiUrls);
                }
            }else if ("dubbo".equals(type)){
                Set<String> interfaceList;
                WeaSecondRpcAdmittance methodAnnotation = admittanceMethod.getAnnotation(WeaSecondRpcAdmittance.class);
                Class<?> declaringClass = admittanceMethod.getDeclaringClass();
                String group = methodAnnotation.group();
                String version = methodAnnotation.version();
          // The existing set is changed in place; the put below stores the same object again.
          if (DUBBO_ADMITTANCE_INFO.containsKey(methodAnnotation.serviceName())){
                    interfaceList
                     = DUBBO_ADMITTANCE_INFO.get(methodAnnotation.serviceName());
                }else {
                    interfaceList = new HashSet<>();
                }
                getDubboInterfaceListByClassAndMethod(interfaceList,declaringClass, admittanceMethod, group, version);
                DUBBO_ADMITTANCE_INFO.put(methodAnnotation.serviceName(), interfaceList);
            }

        }
    }

    /**
     * Builds the method key as name(paramTypes), for example save(java.lang.String,int), or ALL
     * when method is null. A concrete class yields one entry per interface it directly declares;
     * getInterfaces does not list those of superclasses, and a class with none adds nothing. An
     * interface yields an entry for itself.
     */
    private void getDubboInterfaceListByClassAndMethod(Set<String> interfaceList,Class<?> admittanceClass, Method method, String group, String version) {
        StringBuilder methodName = new StringBuilder();
        if (method != null) {
            methodName.append(method.getName()).append("(");
            String step = "";
            Class<?>[] parameterTypes = method.getParameterTypes();
            for (Class<?> parameterType : parameterTypes) {
                methodName.append(step).append(parameterType.getName());
                step = ",";
            }
            methodName.append(")");
        }else {
            methodName.append("ALL");
        }

        if (!admittanceClass.isInterface()){
            Class<?>[] interfaces = admittanceClass.getInterfaces();
            for (Class<?> anInterface : interfaces) {
                String interfaceName = anInterface.getName();
                addDubboInterface(interfaceName,methodName.toString(),interfaceList,group,version);
            }
        }else {
            String interfaceName = admittanceClass.getName();

            addDubboInterface(interfaceName,methodName.toString(),interfaceList,group,version);
        }
    }

    /**
     * Keeps only value() paths that start with /sapi or sapi, adding the leading slash to the
     * second kind. For example, "sapi/user" becomes "/sapi/user" and "/api/user" is dropped.
     */
    private List<String> getUrlsByRequestMapping(RequestMapping requestMapping) {
        String[] urls = requestMapping.value();
        List<String> classUrlList = new ArrayList<>();
        for (String url : urls) {
            if (url.startsWith("/sapi")){
                classUrlList.add(url);
            }else if (url.startsWith("sapi")){
                classUrlList.add("/"+url);
            }
        }
        return classUrlList;
    }

    /**
     * Union of the mapping paths of all the given methods; duplicates collapse in the set.
     */
    private Set<String> getMethodUrls(Method[] methods) {
        Set<String> urls =  new HashSet<>();
        for (Method method : methods) {
            urls.addAll(getMethodUrls(method));
        }
        return urls;
    }
    /**
     * Reads only the value() of these four annotations; a method with none of them gives an empty
     * set.
     */
    private Set<String> getMethodUrls(Method method) {
        Set<String> urls =  new HashSet<>();
        GetMapping get = method.getAnnotation(GetMapping.class);
        if (get!=null){
            urls.addAll(Arrays.asList(get.value()));
        }
        PostMapping post = method.getAnnotation(PostMapping.class);
        if (post!=null){
            urls.addAll(Arrays.asList(post.value()));
        }
        RequestMapping request = method.getAnnotation(RequestMapping.class);
        if (request!=null){
            urls.addAll(Arrays.asList(request.value()));
        }
        PutMapping put = method.getAnnotation(PutMapping.class);
        if (put!=null){
            urls.addAll(Arrays.asList(put.value()));
        }
        return urls;
    }

    /**
     * 获取sapi的接口 为类的urls*方法的urls
     * @param classUrls 类的urls
     * @param methodUrls 方法的urls
     * @return sapi的接口
     */
    private Set<String> getSapiUrls(List<String> classUrls, Set<String> methodUrls) {
        Set<String> sapiUrls = new HashSet<>();
        for (String classUrl : classUrls) {
            for (String methodUrl : methodUrls) {
                // Strips one trailing slash from the class path and ensures a leading slash on the
                // method path. For example, "/sapi/user/" with "list" gives "/sapi/user/list", and
                // an empty method path "" gives "/sapi/user/". An empty methodUrls set produces no
                // URLs.
                if (classUrl.endsWith("/")){
                    classUrl = classUrl.substring(0, classUrl.length() - 1);
                }
                if (!methodUrl.startsWith("/")){
                    methodUrl = "/"+methodUrl;
                }
                sapiUrls.add(classUrl+methodUrl);
            }
        }
        return sapiUrls;
    }

    private void addDubboInterface(String interfaceStr, String methodName, Set<String> interfaceSet, String group, String version) {
        // Once an ALL entry exists for this interface, group and version, any narrower entry is
        // redundant and is not added.
        if (interfaceSet.contains(interfaceStr + "#ALL#" +group+"#"+version)){
            return;
        }
        if ("ALL".equals(methodName)){
            // ALL replaces earlier entries of the same interface, whatever their
            // group or version.
            interfaceSet.removeIf(o -> o.startsWith(interfaceStr + "#"));
        }
        // For example, com.x.UserService#get(long)#g1#1.0, or com.x.UserService#ALL## when the
        // group and version are empty.
        interfaceSet.add(interfaceStr + "#" + methodName+"#"+group+"#"+version);
    }

    /**
     * Returns the live static maps rather than copies, keyed by the same constants used in the
     * sent message.
     */
    public Map<String, Map<String, Set<String>>> getAdmittanceInfo(){
        Map<String, Map<String, Set<String>>> admittanceInfoMap = new HashMap<>();
        admittanceInfoMap.put(LoomConstant.SAPI, SAPI_ADMITTANCE_INFO);
        admittanceInfoMap.put(LoomConstant.DUBBO, DUBBO_ADMITTANCE_INFO);
        return admittanceInfoMap;
    }

    public void sendAdmittanceInfo(){
        Map<String, Object> admittanceInfoMap = new HashMap<>();
        admittanceInfoMap.put(LoomConstant.SAPI, SAPI_ADMITTANCE_INFO);
        admittanceInfoMap.put(LoomConstant.DUBBO, DUBBO_ADMITTANCE_INFO);
        // Adds the application name so the receiver can tell which application these entries
        // belong to.
        admittanceInfoMap.put("applicationName", loomHookUtil.applicationName);
        AsyncBean<String> asyncBean = new AsyncBean<>();
        // The queue name is the ECODE queue constant and the update-admittance constant joined
        // with an underscore.
        asyncBean.setQueue(LoomConstant.ECODE_QUEUE_NAME + "_" + LoomConstant.UPDATE_SEC_ADMITTANCE_QUEUE);
        // The maps are serialized to JSON and passed through encodeStr, and the result is sent as
        // the message string.
        asyncBean.setMessage(loomHookUtil.encodeStr(JSONUtil.toJsonStr(admittanceInfoMap)));
        asyncClient.send(asyncBean);

    }

}
