/*
 * Runs advice methods around an intercepted call that a LoomMethodParam describes. The before and
 * after paths get advice lists from LoomAdviceContainer and skip any advice that fails
 * LoomHookUtil's mode or tenant checks. Each remaining advice has its arguments filled by type
 * from the intercepted call, plus @Proxy, @Returned and @Thrown slots. It is then invoked on a
 * cached instance, and changed values are written back into the call's argument array; the after
 * path can also replace the result through a Holder. Remote variants post the LoomMethodParam as
 * JSON to LoomContext.remoteUrl and merge the reply back, while Secondev variants rewrite the
 * invocation path and hand off to LoomHookUtil.
 */
package com.zalmevel.loom.context.common.util;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.BiMap;
import com.google.common.collect.Maps;
import com.zalmevel.loom.api.annotation.Proxy;
import com.zalmevel.loom.api.annotation.Returned;
import com.zalmevel.loom.api.annotation.Thrown;
import com.zalmevel.loom.api.inter.Holder;
import com.zalmevel.loom.context.cache.LoomContext;
import com.zalmevel.loom.context.cache.LoomInstanceCache;
import com.zalmevel.loom.context.cache.LoomLogger;
import com.zalmevel.loom.context.common.exception.LoomParameterNotMatchedException;
import com.zalmevel.loom.context.common.vo.LoomMethodParam;
import com.zalmevel.loom.context.common.vo.factory.LoomMethodParamFactory;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.container.LoomAdviceContainer;
import com.zalmevel.loom.context.container.LoomRemoteAdviceContainer;
import com.zalmevel.loom.context.domain.WeaHookLogInfo;
import com.zalmevel.loom.context.util.LoomHookLogUtil;
import com.zalmevel.loom.context.util.LoomHookUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Being a Spring component lets the container call the setters below, which fill the static
 * collaborators that every static entry point here depends on.
 */
@Component
public class MethodUtil {
    private static final Logger log = LoggerFactory.getLogger(MethodUtil.class);

    /**
     * Commons-logging logger used only by the two remote methods to report non-200 replies;
     * everything else goes through the slf4j logger above.
     */
    private static final Log logger = LogFactory.getLog(MethodUtil.class);
    /**
     * Static and null until Spring creates this bean; the Secondev entry points check for null,
     * but invokeBeforeMethod and invokeAfterMethod read it directly.
     */
    public static LoomHookUtil loomHookUtil;

    public static LoomHookLogUtil loomHookLogUtil;

    /**
     * Instance setter writing a static field, so the static API works once the Spring context has
     * built this bean.
     */
    @Autowired
    public void setLoomHookUtil(LoomHookUtil loomHookUtil) {
        MethodUtil.loomHookUtil = loomHookUtil;
    }

    @Autowired
    public void setLoomHookLogUtil(LoomHookLogUtil loomHookLogUtil) {
        MethodUtil.loomHookLogUtil = loomHookLogUtil;
    }

    /**
     * 获取method的简短路径
     *
     * @param method
     * @return
     */
    public static String getPathWithSimpleArgs(Method method) {
        // The declaring class keeps its fully qualified name; only the parameter types are
        // shortened below.
        StringBuilder path = new StringBuilder(method.getDeclaringClass().getName()).append("#").append(method.getName()).append("(");
        try {
            Type[] types = method.getGenericParameterTypes();
            String[] temp = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                Type type = types[i];
                // Example: "java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>"
                // splits into "java.util.Map", "java.lang.String, java.util.List" and
                // "java.lang.Integer>>", which become "Map", "String,List" and "Integer>>" and
                // join back as "Map<String,List<Integer>>".
                String[] typeNames = type.getTypeName().split("<");
                for (int j = 0; j < typeNames.length; j++) {
                    // A piece with commas holds several type arguments, so each one is cut to its
                    // last dot on its own; this also drops the space after the comma.
                    if (typeNames[j].contains(",")) {
                        String[] deep = typeNames[j].split(",");
                        for (int h = 0; h < deep.length; h++) {
                            deep[h] = deep[h].substring(deep[h].lastIndexOf('.') + 1);
                        }
                        typeNames[j] = StringUtils.join(deep, ",");
                    } else {
                        typeNames[j] = typeNames[j].substring(typeNames[j].lastIndexOf('.') + 1);
                    }
                }
                temp[i] = StringUtils.join(typeNames, "<");
            }
            path.append(StringUtils.join(temp, ","));
            path.append(")");
            return path.toString();
        } catch (Exception e) {
            // Any failure is logged and turned into "", so callers get an empty path instead of an
            // exception.
            log.error("err: ", e);
            log.error("method path get error => {}", method.toString());
            return "";
        }
    }

    /**
     * Keeps the order of the input list; a method whose path could not be built yields "" at its
     * position.
     */
    public static List<String> getPathWithSimpleArgs(List<Method> methods) {
        List<String> paths = new ArrayList<>();
        for (Method method : methods) {
            paths.add(getPathWithSimpleArgs(method));
        }
        return paths;
    }

    /**
     * 处理基本类型和包装类
     *
     * @param loomMethodParam
     */
    private static void handleBasicParam(LoomMethodParam loomMethodParam) {
        // 处理基本类型和包装类
        if (Objects.nonNull(loomMethodParam.parameters)) {
            // Writes a new array rather than editing the old one, and leaves a null parameters
            // array alone; each entry is replaced by whatever ParameterUtil.getPkgClsName gives
            // for it.
            String[] newParams = new String[loomMethodParam.parameters.length];
            for (int i = 0; i < loomMethodParam.parameters.length; i++) {
                newParams[i] = ParameterUtil.getPkgClsName(loomMethodParam.parameters[i]);
            }
            loomMethodParam.parameters = newParams;
        }
    }

    /**
     * 代理方法入参对象
     *
     * @param method 代理方法
     * @param methodArguments 目标方法的入参
     * @param loomMethodParam 被代理方法的入参来源
     */
    public static void injectMethodParameter(Method method, Object[] methodArguments, LoomMethodParam loomMethodParam) {
        // Hands out intercepted arguments by type: each advice parameter accepted by
        // ParameterUtil.isParam takes the next unused argument whose type name matches its own.
        // Object parameters left without a match fall back to a position worked out from the
        // counters. Example: advice (String a, Object b) over arguments ("x", 5) gives a = "x",
        // and if the map has no Object entry, b = invocationArguments[1 + 0] = 5.
        Object[] invocationArguments = loomMethodParam.invocationArguments;
        Parameter[] parameters = method.getParameters();
        // Per type name, how many matching arguments earlier parameters have already taken.
        HashMap<String, Integer> classIndexMap = new HashMap<>();
        // Counts Object parameters filled by the positional fallback, so two of them don't read
        // the same slot.
        int objIdx = 0;
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            // 补充注解
            if (ParameterUtil.isParam(parameter)) {
                String proxyMethodParam = parameter.getParameterizedType().getTypeName();
                // A Holder parameter is matched by its content type and gets its value wrapped, so
                // the advice can swap the value.
                boolean isNeedHolder = proxyMethodParam.startsWith(Holder.class.getTypeName());
                if (isNeedHolder) {
                    // Unwraps the Holder type so it is matched by its content type. Example:
                    // "com.zalmevel.loom.api.inter.Holder<java.lang.String>" becomes
                    // "java.lang.String>", then "java.lang.String" once the last character is cut.
                    proxyMethodParam = proxyMethodParam.replace(Holder.class.getTypeName() + "<", "");
                    proxyMethodParam = proxyMethodParam.substring(0, proxyMethodParam.length() - 1);
                }

                // 处理基本类型和包装类
                handleBasicParam(loomMethodParam);

                // The type-to-values map is rebuilt from the same inputs on each pass; only the
                // counters carry state between parameters.
                List<Object> objects = new InvocationUtil().mappingClassToObject(loomMethodParam,
                    invocationArguments).get(proxyMethodParam);
                Integer index = classIndexMap.get(proxyMethodParam);
                if (index == null) {
                    index = 0;
                }
                // Either no argument has this type or all of them were taken by earlier
                // parameters.
                if (objects == null || objects.size() <= index) {
                    if (Object.class.getName().equals(proxyMethodParam)) {
                        // The sum of typed values already taken plus earlier Object fallbacks
                        // gives the next unused position; past the end of the arguments, it falls
                        // through to the exception.
                        int idx = calcClassIndexMap(classIndexMap) + objIdx;
                        if (idx < invocationArguments.length) {
                            methodArguments[i] = invocationArguments[idx];
                            if (isNeedHolder) {
                                methodArguments[i] = new Holder<>(invocationArguments[idx]);
                            }
                            objIdx += 1;
                            continue;
                        }
                    }
                    // Neither injectMethodParameter nor this throw sits inside a try in the invoke
                    // methods, so the exception reaches whoever called invokeBeforeMethod or
                    // invokeAfterMethod.
                    throw new LoomParameterNotMatchedException("Parameter does not matched");
                }
                methodArguments[i] = objects.get(index);
                if (isNeedHolder) {
                    methodArguments[i] = new Holder<>(objects.get(index));
                }
                // Moves this type's counter, so the next parameter of the same type takes the
                // following value.
                classIndexMap.put(proxyMethodParam, ++index);
            }
        }
    }

    /**
     * Adds up all per-type counters, which is the number of typed values handed out so far; null
     * entries add nothing.
     */
    private static int calcClassIndexMap(HashMap<String, Integer> classIndexMap) {
        int res = 0;
        for (Map.Entry<String, Integer> entry : classIndexMap.entrySet()) {
            if (Objects.nonNull(entry.getValue())) {
                res += entry.getValue();
            }
        }
        return res;
    }

    public static LoomMethodParam invokeBeforeMethod(LoomMethodParam loomMethodParam) {
        // Fills serviceName with this application's name, then runs the plain (non-Secondev)
        // advice lookup.
        loomMethodParam.serviceName = loomHookUtil.applicationName;
        return invokeBeforeMethod(loomMethodParam, false);
    }

    /**
     * 注入前置方法
     *
     * @param loomMethodParam
     * @return
     */
    public static LoomMethodParam invokeBeforeMethod(LoomMethodParam loomMethodParam, boolean isSecondevRemote) {
        final String invocationPath = loomMethodParam.invocationPath;
        // 是否是hook框架需要跳过的方法
        boolean skipMethod = LoomAdviceContainer.isSkipMethod(invocationPath);

        // Only passed into the log entries; the advice lookup uses invocationPath.
        final String serviceName = loomMethodParam.serviceName;
        Map<String, String> method2Path = new HashMap<>();
        List<Method> beforeMethods;
        // The Secondev branch also loads a map from advice "class#method" names to the hook path
        // each was registered under, so every advice is checked and logged against its own path.
        if (isSecondevRemote) {
            beforeMethods = LoomAdviceContainer.getSecondevBeforeMethods(loomMethodParam);
            Map<String, String> secondevMethod2Path = LoomAdviceContainer.getSecondevMethod2Path(invocationPath, true);
            if (!secondevMethod2Path.isEmpty()) {
                method2Path.putAll(secondevMethod2Path);
            }
        } else {
            beforeMethods = LoomAdviceContainer.getBeforeMethods(loomMethodParam);
        }
        // A null list means there is no advice, and the param is returned as it came; an empty
        // list just runs the loop zero times.
        if (beforeMethods == null) {
            return loomMethodParam;
        }
        List<WeaHookLogInfo> hookLogInfoList = new ArrayList<>();
        // One timestamp shared by every log entry from this call, with the loop index i recording
        // their order.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        for (int i = 0; i < beforeMethods.size(); i++) {
            Method beforeMethod = beforeMethods.get(i);
            String methodName = methodGetPathName(beforeMethod);
            // Outside Secondev mode, or for an advice missing from the map, the intercepted call's
            // own path is used.
            String loomHookPath = isSecondevRemote ? method2Path.getOrDefault(methodName, invocationPath) : invocationPath;
            // An advice runs only if the mode check passes and the tenant check returns false;
            // otherwise it is skipped with no log entry and no argument changes.
            boolean isHookMode = loomHookUtil.checkModeHookStatus(beforeMethod, loomHookPath, loomHookUtil.applicationName, LoomConstant.LOOM_BEFORE);
            if (isHookMode) {
                boolean isLeak = loomHookUtil.checkExecTenantKey(beforeMethod, LoomConstant.LOOM_BEFORE);
                if (isLeak) {
                    continue;
                }
            } else {
                continue;
            }
            boolean hookEnableLog = loomHookUtil.getHookEnableLog(beforeMethod, LoomConstant.LOOM_BEFORE);
            // Annotated slots are filled first (result and exception are null before the call),
            // then typed injection runs; when both write one slot, the typed value wins here, the
            // reverse of the after path.
            Object[] arguments = new Object[beforeMethod.getParameters().length];
            // 注入代理方法
            injectOtherMethodParameter(null, null, beforeMethod.getParameters(), arguments, loomMethodParam.getProxy());
            // 注入入参
            injectMethodParameter(beforeMethod, arguments, loomMethodParam);
            try {
                // The advice receives the clone; the array reference then switches to it, so the
                // write-back below and the log read the array the advice actually got.
                Object[] cloneParameter = arguments.clone();
                // The instance comes from LoomInstanceCache by declaring class. Any exception,
                // including one thrown by the advice itself, is caught and logged, and the loop
                // continues with the next advice.
                beforeMethod.invoke(LoomInstanceCache.getInstance(beforeMethod.getDeclaringClass()), cloneParameter);
                arguments = cloneParameter;
                if (hookEnableLog) {
                    hookLogInfoList.add(loomHookLogUtil.createLogInfo(loomHookPath, serviceName, beforeMethod,
                            arguments, cloneParameter, skipMethod, timestamp, i));
                }
            } catch (Exception e) {
                if (hookEnableLog) {
                    hookLogInfoList.add(loomHookLogUtil.createLogInfo(loomHookPath, serviceName, beforeMethod,
                            arguments, skipMethod, timestamp, i, e));
                }
                log.error("err: ", e);
            }

            // Runs even when the advice threw, copying the advice's argument values back into the
            // intercepted call's arguments by type.
            modifyActualMethodParameter(LoomMethodParamFactory.getParam(beforeMethod), arguments, loomMethodParam);
            try {
                // batchSaveLogs empties hookLogInfoList, so each call sends this advice's entry.
                loomHookLogUtil.batchSaveLogs(hookLogInfoList);
                // Before advice is logged at positions from 1 up; after advice uses 301 up.
                LoomLogger.log(" - 注入通知:" + getPathWithSimpleArgs(beforeMethod), i + 1);
            } catch (Exception e) {
                log.error("LoomLogger.log Error:", e);
            }
        }
        return loomMethodParam;
    }

    /**
     * 更新原方法入参值
     * 如果注入方法中对入参修改，修改实际的入参值
     *
     * @param methodParam 描述被修改的参数（被拦截方法）的对象
     * @param methodArguments 参数值对象（注入后修改的参数）
     * @param loomMethodParam 被拦截的方法参数对象
     */
    public static void modifyActualMethodParameter(LoomMethodParam methodParam, Object[] methodArguments,
                                                   LoomMethodParam loomMethodParam) {
        // Groups the advice's argument values by type. Each original parameter then takes the next
        // unused value of its own type, or of Object when its type has no group. A null value is
        // skipped without moving the index, so the original argument is kept and the next
        // parameter of that type reads the same slot. An argument past the advice's values of its
        // type, which the advice did not take, stays as it was.
        Map<String, List<Object>> map = new InvocationUtil().mappingClassToObject(methodParam, methodArguments, true);
        // Writes into invocationArguments position by position, so it needs the parameters and
        // invocationArguments arrays to have the same length. Example: parameters (String, String)
        // with arguments ("a", "b") and advice values String -> ["A", null] gives ("A", "b").
        String[] invocationMethodParameters = loomMethodParam.parameters;
        HashMap<String, Integer> classIndexMap = new HashMap<>();
        for (int i = 0; i < invocationMethodParameters.length; i++) {
            String typeName = invocationMethodParameters[i];
            List<Object> objects = map.get(typeName);
            // A type with no group borrows the Object group and shares its counter with other such
            // types.
            if (Objects.isNull(objects)) {
                objects = map.get(Object.class.getName());
                typeName = Object.class.getName();
            }
            if (objects != null) {
                Integer index = classIndexMap.get(typeName);
                if (index == null) {
                    index = 0;
                }
                // 注意：方法注入时是根据arguments这个参数的参数顺序获取值，也就是说注入参数必须不能出现乱序
                if (index < objects.size() && objects.get(index) != null) {
                    loomMethodParam.invocationArguments[i] = objects.get(index);
                    classIndexMap.put(typeName, ++index);
                }
            }
        }
    }

    /**
     * 获取注入后方法执行结果
     *
     * @param result
     * @param exception
     * @param loomMethodParam
     * @return
     */
    public static Object invokeAfterMethod(Object result, Throwable exception, LoomMethodParam loomMethodParam) {
        // Same as the before path: sets serviceName to this application's name and uses the plain
        // advice lookup.
        loomMethodParam.serviceName = loomHookUtil.applicationName;
        return invokeAfterMethod(result, exception, loomMethodParam, false);
    }

    /**
     * 注入后置方法
     *
     * @param result          原方法执行结果
     * @param exception       原方法异常
     * @param loomMethodParam 原方法
     * @return 修改后的执行结果
     */
    public static Object invokeAfterMethod(Object result, Throwable exception,
                                           LoomMethodParam loomMethodParam, boolean isSecondevRemote) {
        final String invocationPath = loomMethodParam.invocationPath;
        final String serviceName = loomMethodParam.serviceName;
        Map<String, String> method2Path = new HashMap<>();
        // 获取注入方法
        List<Method> afterMethods;
        if (isSecondevRemote) {
            afterMethods = LoomAdviceContainer.getSecondevAfterMethods(loomMethodParam);
            // The false flag asks for the after-side mapping of advice names to hook paths.
            Map<String, String> secondevMethod2Path = LoomAdviceContainer.getSecondevMethod2Path(invocationPath, false);
            if (!secondevMethod2Path.isEmpty()) {
                method2Path.putAll(secondevMethod2Path);
            }
        } else {
            afterMethods = LoomAdviceContainer.getAfterMethods(loomMethodParam);
        }
        // With no advice, the original result goes back untouched; the exception is not rethrown
        // here.
        if (afterMethods == null) {
            return result;
        }
        List<WeaHookLogInfo> hookLogInfoList = new ArrayList<>();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // 遍历方法
        for (int i = 0; i < afterMethods.size(); i++) {
            Method afterMethod = afterMethods.get(i);
            String methodName = methodGetPathName(afterMethod);
            // Same path choice as the before loop: the per-advice Secondev path if mapped,
            // otherwise the intercepted path.
            String loomHookPath = isSecondevRemote ? method2Path.getOrDefault(methodName, invocationPath) : invocationPath;
            boolean isHookMode = loomHookUtil.checkModeHookStatus(afterMethod, loomHookPath, loomHookUtil.applicationName, LoomConstant.LOOM_AFTER);
            if (isHookMode) {
                boolean isLeak = loomHookUtil.checkExecTenantKey(afterMethod, LoomConstant.LOOM_AFTER);
                if (isLeak) {
                    continue;
                }
            } else {
                continue;
            }
            boolean hookEnableLog = loomHookUtil.getHookEnableLog(afterMethod, LoomConstant.LOOM_AFTER);
            // 代理方法的入参个数与注入方法入参个数一致
            Parameter[] parameters = afterMethod.getParameters();
            // 代理注入方法的参数列表
            Object[] arguments = new Object[parameters.length];
            // 注入方法入参
            injectMethodParameter(afterMethod, arguments, loomMethodParam);
            // 赋值其他方法入参
            int returnedIndex = injectOtherMethodParameter(result, exception, parameters, arguments, loomMethodParam.getProxy());
            try {
                Object[] cloneParameter = arguments.clone();
                // As in the before loop, a failed advice is logged and skipped, but its Holder and
                // arguments are still read below.
                afterMethod.invoke(LoomInstanceCache.getInstance(afterMethod.getDeclaringClass()), cloneParameter);
                arguments = cloneParameter;
                if (hookEnableLog) {
                    hookLogInfoList.add(loomHookLogUtil.createLogInfo(loomHookPath, serviceName, afterMethod,
                            arguments, cloneParameter, timestamp, i));
                }
            } catch (Exception e) {
                if (hookEnableLog) {
                    hookLogInfoList.add(loomHookLogUtil.createLogInfo(loomHookPath, serviceName, afterMethod,
                            arguments, timestamp, i, e));
                }
                log.error("err: ", e);
            }
            // 修改返回值
            if (returnedIndex >= 0) {
                // The Holder put at returnedIndex is the same object in the cloned array, so this
                // reads whatever value the advice set.
                result = ((Holder<?>) arguments[returnedIndex]).get();
            }
            // 如果注入方法对入参修改，修改实际的入参值
            modifyActualMethodParameter(LoomMethodParamFactory.getParam(afterMethod), arguments, loomMethodParam);
            try {
                loomHookLogUtil.batchSaveLogs(hookLogInfoList);
                // After advice is logged from position 301 up, keeping it apart from the before
                // range.
                LoomLogger.log(" - 注入通知:" + getPathWithSimpleArgs(afterMethod), 301 + i);
            } catch (Exception e) {
                log.error("LoomLogger.log Error:", e);
            }
        }

        return result;
    }

    /**
     * 方法注入其他参数：proxy对象、异常、执行结果
     *
     * @param result          目标方法的执行结果
     * @param exception       目标方法的异常
     * @param parameters      注入方法入参的参数描述
     * @param methodArguments 注入方法的参数列表
     * @return
     */
    private static int injectOtherMethodParameter(Object result, Throwable exception,
                                                  Parameter[] parameters, Object[] methodArguments,
                                                  Object proxy) {
        // 要返回的值索引
        int returnedIndex = -1;
        // 填充其他参数
        for (int i = 0; i < parameters.length; i++) {
            // 执行结果
            if (parameters[i].isAnnotationPresent(Returned.class)) {
                // Wrapped in a Holder so the advice can set a new result; with several @Returned
                // parameters, only the last index is returned.
                methodArguments[i] = new Holder<>(result);
                returnedIndex = i;
            }
            // 异常
            if (parameters[i].isAnnotationPresent(Thrown.class)) {
                // These checks are independent, so a parameter with more than one of these
                // annotations keeps the last one applied, in the order Returned, Thrown, Proxy.
                methodArguments[i] = exception;
            }
            // proxy
            if (parameters[i].isAnnotationPresent(Proxy.class)) {
                methodArguments[i] = proxy;
            }
        }
        // -1 means no @Returned parameter, and the caller then leaves the result alone.
        return returnedIndex;
    }

    private static String getCookie() {
        // Builds a Cookie header value such as "a=1; b=2; ", trailing separator included; with no
        // cookies it returns "".
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        StringBuilder cookieHeaderStr = new StringBuilder();
        Cookie[] cookies = sra.getRequest().getCookies();
        if (Objects.nonNull(cookies)) {
            for (Cookie cookie : cookies) {
                cookieHeaderStr.append(String.format("%s=%s; ", cookie.getName(), cookie.getValue()));
            }
        }
        return cookieHeaderStr.toString();
    }

    /**
     * The cookie name match ignores case and the first match wins. Returns "" when there is no
     * request bound to the thread, no cookies or no match.
     */
    private static String getETeamsId() {
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (Objects.isNull(sra)) {
            return "";
        }
        Cookie[] cookies = sra.getRequest().getCookies();
        if (Objects.nonNull(cookies)) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equalsIgnoreCase("eteamsid")) {
                    return cookie.getValue();
                }
            }
        }
        return "";
    }

    public static void invokeRemoteBeforeMethod(LoomMethodParam loomMethodParam) {
        // 修改匹配远程方法注入，在远程容器中执行方法
        if (!LoomRemoteAdviceContainer.beforeContains(loomMethodParam) || StringUtils.isBlank(LoomContext.remoteUrl)) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            // The whole param is sent together with the current LoomLogger sign.
            data.put("loomMethodParam", loomMethodParam);
            data.put("logSign", LoomLogger.getSign());

            Map<String, String> headers = Maps.newHashMap();
            headers.put("Cookie", "");
            // Forwards the eteamsid cookie of the current request as a header, or "" when there is
            // none.
            headers.put("ETEAMSID", getETeamsId());

            // Blocks for up to 5000 ms; a timeout or connection error lands in the catch below.
            String body = HttpRequest.post(LoomContext.remoteUrl + "/loom/invokeBeforeMethod")
                .addHeaders(headers)
                .timeout(5000)
                .body(JSON.toJSONString(data)).execute().body();
            // An empty reply leaves the param unchanged.
            if (StringUtils.isBlank(body)) {
                return;
            }
            JSONObject object = JSON.parseObject(body);
            String code = object.getString("code");
            // A missing code counts as success; only a non-blank code other than "200" stops the
            // merge.
            if (StringUtils.isNotBlank(code) && !StringUtils.equals("200", code)) {
                logger.info("remote loom before method[invokeRemoteBeforeMethod] exec error： "
                    + object.getString("msg"));
                if (log.isInfoEnabled()) {
                    logger.info("response => " + object.toJSONString());
                }
                return;
            }
            // The before reply is parsed as a LoomMethodParam as a whole, while the after path
            // reads its "loomMethodParam" field.
            LoomMethodParam afterLoomMethodParam = LoomMethodParamFactory.parse(object);
            // 类型匹配
            Object[] args = afterLoomMethodParam.invocationArguments;
            // fastjson returns arguments as JSONObject, JSONArray or plain values, so each one is
            // turned back into its declared class. The generic part is stripped first:
            // "java.util.List<java.lang.String>" becomes "java.util.List".
            for (int i = 0; i < args.length; i++) {
                String typeName = afterLoomMethodParam.parameters[i];
                if (typeName.indexOf("<") >= 0) {
                    typeName = typeName.substring(0, typeName.indexOf("<"));
                }
                Class<?> clazz = Class.forName(typeName);
                if (args[i] instanceof JSONObject) {
                    args[i] = ((JSONObject) args[i]).toJavaObject(clazz);
                } else if (args[i] instanceof JSONArray) {
                    args[i] = ((JSONArray) args[i]).toJavaObject(clazz);
                } else {
                    // A value that is neither kind is serialized and parsed once more to catch
                    // structured values; a scalar must already be an instance of the declared
                    // class.
                    Object parseObj = JSON.parse(JSON.toJSONString(args[i]));
                    if (parseObj instanceof JSONObject) {
                        args[i] = ((JSONObject) parseObj).toJavaObject(clazz);
                    } else if (parseObj instanceof JSONArray) {
                        args[i] = ((JSONArray) parseObj).toJavaObject(clazz);
                    } else if (!clazz.isInstance(args[i])) {
                        // Thrown before modifyBy, so the catch leaves the original arguments
                        // untouched.
                        throw new RuntimeException("loom 参数转换异常 => " + parseObj.getClass());
                    }
                }
            }
            // Merging happens only after every argument has been converted.
            loomMethodParam.modifyBy(afterLoomMethodParam);
        } catch (Exception e) {
            // Every failure is logged at info and swallowed, so the intercepted call goes on with
            // its own arguments.
            log.info("远程无侵入方法[invokeRemoteBeforeMethod]调用异常： {}", e.getMessage());
        }
    }

    public static Object invokeRemoteAfterMethod(Object result, LoomMethodParam loomMethodParam, Throwable exception) {
        // 修改匹配远程方法注入，在远程容器中执行方法
        if (!LoomRemoteAdviceContainer.afterContains(loomMethodParam) || StringUtils.isBlank(LoomContext.remoteUrl)) {
            return result;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("result", result);
            // The after payload carries the result and exception next to the param, so the remote
            // advice can see them.
            data.put("loomMethodParam", loomMethodParam);
            data.put("exception", exception);
            data.put("logSign", LoomLogger.getSign());

            Map<String, String> headers = Maps.newHashMap();
            headers.put("Cookie", "");
            headers.put("ETEAMSID", getETeamsId());
            String body = HttpRequest.post(LoomContext.remoteUrl + "/loom/invokeAfterMethod")
                .addHeaders(headers)
                .timeout(5000)
                .body(JSON.toJSONString(data)).execute().body();
            if (StringUtils.isBlank(body)) {
                return result;
            }
            JSONObject object = JSON.parseObject(body);
            String code = object.getString("code");
            if (StringUtils.isNotBlank(code) && !StringUtils.equals("200", code)) {
                logger.info("remote loom after method[invokeRemoteAfterMethod] exec error： "
                    + object.getString("msg"));
                if (log.isInfoEnabled()) {
                    logger.info("response => " + object.toJSONString());
                }
                return result;
            }
            // The arguments are merged before the result is converted, so a result conversion
            // failure still keeps the merged arguments.
            LoomMethodParam afterLoomMethodParam = LoomMethodParamFactory.parse(object.getJSONObject("loomMethodParam"));
            loomMethodParam.modifyBy(afterLoomMethodParam);
            Object afterRes = object.get("result");

            // The conversion target is the runtime class of the original result.
            Class<?> originClazz = result.getClass();
            if (afterRes instanceof JSONObject) {
                // A Map result is rebuilt through the no-arg constructor of its own class, and
                // top-level entries are copied as fastjson values; for example, a HashMap result
                // gives a new HashMap.
                if (result instanceof Map) {
                    Map res = (Map)originClazz.getDeclaredConstructor().newInstance();
                    for (String s : ((JSONObject) afterRes).keySet()) {
                        res.put(s, ((JSONObject) afterRes).get(s));
                    }
                    return res;
                }
                return ((JSONObject) afterRes).toJavaObject(originClazz);
            } else if (afterRes instanceof JSONArray) {
                return ((JSONArray) afterRes).toJavaObject(originClazz);
            }

            // Example: a remote 5 parses back as Integer 5; if the original result was a Long, the
            // instance check below throws and the catch returns the original result.
            Object parseObj = JSON.parse(JSON.toJSONString(afterRes));
            if (parseObj instanceof JSONObject) {
                return ((JSONObject) parseObj).toJavaObject(originClazz);
            } else if (parseObj instanceof JSONArray) {
                return ((JSONArray) parseObj).toJavaObject(originClazz);
            }
            if (!originClazz.isInstance(parseObj)) {
                throw new RuntimeException("loom 结果转换异常 => " + parseObj.getClass());
            }
            return parseObj;


        } catch (Exception e) {
            // On any failure, the original result is returned unchanged at the end.
            log.info("远程无侵入方法[invokeRemoteAfterMethod]调用异常： {}", e.getMessage());
            log.error("err: ", e);
        }
        return result;
    }
    /**
     * 二开远程侵入
     * @param loomMethodParam
     */
    public static void invokeSecondevRemoteBeforeMethod(LoomMethodParam loomMethodParam) {
        // Skipped when there is no remote before advice or the Spring bean has not set
        // loomHookUtil yet.
        if (!LoomRemoteAdviceContainer.beforeContains(loomMethodParam) || loomHookUtil == null) {
            return;
        }
        try {
            // Rewrites invocationPath on the param itself before handing off.
            getSecondevInvocationPath(loomMethodParam);

            LoomMethodParam beforeReturn = loomHookUtil.invokeBeforeMethod(loomMethodParam);
            // Whatever LoomHookUtil returns is merged into the caller's param.
            loomMethodParam.modifyBy(beforeReturn);
        } catch (Exception e) {
            log.error("invokeSecondevRemoteBeforeMethod Error:", e);
        }
    }

    /**
     * 二开远程侵入
     * @param result
     * @param exception
     * @param loomMethodParam
     * @return
     */
    public static Object invokeSecondevRemoteAfterMethod(Object result, Throwable exception, LoomMethodParam loomMethodParam) {
        if (!LoomRemoteAdviceContainer.afterContains(loomMethodParam) || loomHookUtil == null) {
            return result;
        }
        try {
            getSecondevInvocationPath(loomMethodParam);
            // The LoomHookUtil result replaces the original; on an exception, the original is
            // returned.
            return loomHookUtil.invokeAfterMethod(result, exception, loomMethodParam);
        } catch (Exception e) {
            log.error("invokeSecondevRemoteAfterMethod Error: ", e);
        }
        return result;
    }

    /**
     * 侵入二开："/" + methodIdentifier("包名#方法名(参数类型)")
     *
     * 远程方法在 hook创建时存储路径映射关系，二开方法注入时使用："包名#方法名(参数类型)"
     *
     * 此方法通过远程注入的方法匹配二开框架方法
     *
     * @param loomMethodParam
     */
    private static void getSecondevInvocationPath(LoomMethodParam loomMethodParam) {
        // Only paths containing "/" are treated as remote paths. The BiMap maps method identifiers
        // to remote paths, so its inverse finds the identifier for this path. Example: "/orders"
        // mapped from "pkg.Cls#run(String)" becomes "/orders&&pkg.Cls#run(String)"; an unmapped
        // path stays the same.
        if (loomMethodParam.invocationPath.contains("/")) {
            BiMap<String, String> remotePathMapping = LoomRemoteAdviceContainer.getRemotePathMapping();
            String methodPath = remotePathMapping.inverse().get(loomMethodParam.invocationPath);
            if (methodPath != null && !methodPath.isEmpty()) {
                loomMethodParam.invocationPath = loomMethodParam.invocationPath + "&&" + methodPath;
            }
        }
    }

    /**
     * 获取方法 包名#方法名
     * @param method
     * @return
     */
    public static String methodGetPathName(Method method) {
        // No parameter list, so overloads share one key; this is the key used to look up
        // method2Path in both invoke loops.
        String className = method.getDeclaringClass().getName();
        String methodName = method.getName();
        return className + "#" + methodName;
    }
}
