/*
 * Scans @Hook classes and stores their @Before and @After advice methods in static maps keyed by
 * target path, along with path sets that mark targets as agent-forced or skipped. init must run
 * before any query: it joins each hook prefix to each annotated target, moves keys that match a
 * request-mapping URL pattern to that handler method's signature path, and sorts every advice list
 * by its summed order values. Most lookups try the raw signature path first and then its
 * PathUtil.formatRegexPath form. A second route resolves seconddev methods that the remote advice
 * configuration names for the current tenant.
 */
package com.zalmevel.loom.context.container;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Maps;
import com.zalmevel.loom.api.annotation.After;
import com.zalmevel.loom.api.annotation.Before;
import com.zalmevel.loom.api.annotation.Hook;
import com.zalmevel.loom.api.annotation.Skip;
import com.zalmevel.loom.api.inter.InvokeType;
import com.zalmevel.loom.context.common.collections.LoomRegexHashMap;
import com.zalmevel.loom.context.common.collections.LoomRegexHashSet;
import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.util.PathUtil;
import com.zalmevel.loom.context.common.vo.LoomMethodParam;
import com.zalmevel.loom.context.constance.LoomAdviceType;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.domain.WeaModeHookInfo;
import com.zalmevel.loom.context.util.BaseUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.StopWatch;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Loom增强容器，用于保存增强相关的配置信息
 */
public class LoomAdviceContainer {
    private static final Logger logger = LoggerFactory.getLogger(LoomAdviceContainer.class);

    /**
     * 前置增强Map
     * key：需要增强的方法路径
     * value：增强方法列表
     */
    private static final Map<String, List<Method>> LOOM_BEFORE_METHODS = new LoomRegexHashMap<>();
    /**
     * 后置增强Map
     * key：需要增强的方法路径
     * value：增强方法列表
     */
    private static final Map<String, List<Method>> LOOM_AFTER_METHODS = new LoomRegexHashMap<>();

    /**
     * 需要强制代理的方法
     */
    private static final Set<String> FORCE_AGENT_METHODS = new LoomRegexHashSet();

    /**
     * 需要跳过增强的方法
     */
    private static final Set<String> SKIP_METHODS = new LoomRegexHashSet();

    /**
     * spring aop已代理的方法
     */
    private static final HashSet<Method> LOOM_SPRING_PROXIED_METHODS = new HashSet<>();
    /**
     * 执行方法时实施了强制代理的方法
     */
    private static final HashSet<Method> LOOM_AGENT_PROXIED_METHODS = new HashSet<>();


    /**
     * 拦截器的排序数字缓存，便减少运算量
     */
    private static final Map<String, Integer> METHOD_ORDER_CACHE = Maps.newHashMap();

    /**
     * beforeMapping
     */
    private static final Map<String, Before> LOOM_BEFORES = Maps.newHashMap();
    /**
     * afterMapping
     */
    private static final Map<String, After> LOOM_AFTERS = Maps.newHashMap();

    /**
     * Returns null until calcSortValue has cached a value for this advice-method key, which
     * happens during init's sort or in getModeHooks.
     */
    public static Integer getOrderNum(String key) {
        return METHOD_ORDER_CACHE.get(key);
    }

    /**
     * 字符串合并，将多个字符串合并成一个（无论指定字符串分隔符是什么，都能做到正确合并）
     *
     * @param separator 分隔符
     * @param paths     待合并的多个字符串
     * @return 合并后的字符串
     */
    private static String pathJoiner(String separator, String... paths) {
        // With "#" the parts are joined and every space is removed, so "com.a.Svc" and
        // "save(String, int)" give "com.a.Svc#save(String,int)".
        if (StrUtil.equals(separator, "#")) {
            String res = StrUtil.join(separator, paths);
            return res.replaceAll(" ", "");
        }
        // Other separators are not doubled: a later part loses its leading separator, and a
        // separator is added only when the current part doesn't already end with one. "/api/" plus
        // "/user" gives "/api/user", and "/api" plus "user" gives the same result.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            if (i != 0) {
                if (paths[i].startsWith(separator)) {
                    stringBuilder.append(paths[i].substring(separator.length()));
                } else {
                    stringBuilder.append(paths[i]);
                }
            } else {
                stringBuilder.append(paths[i]);
            }
            if (i != paths.length - 1 && !paths[i].endsWith(separator)) {
                stringBuilder.append(separator);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * The key is the advice method's own path with simple args, as stored during init, not the
     * target path.
     */
    public static Before getBeforeAnno(String key) {
        return LOOM_BEFORES.get(key);
    }

    public static After getAfterAnno(String key) {
        return LOOM_AFTERS.get(key);
    }

    /**
     * 初始化方法
     */
    public static void init(Map<RequestMappingInfo, HandlerMethod> handlerMethods) {
        // Times the scan, parse and remap phases separately; the summary is logged at the end of
        // init.
        StopWatch stopWatch = new StopWatch("初始化容器");
        stopWatch.start("获取com.weaver.seconddev包下所有Hook注解的类");
        // 获取所有带Hook注解的类
        Reflections reflections = new Reflections("com.zalmevel.seconddev");
        Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Hook.class);
        stopWatch.stop();
        stopWatch.start("遍历类，解析代理");
        // 遍历所有Hook类
        for (Class<?> c : classes) {
            Hook hook = c.getAnnotation(Hook.class);
            if (hook != null) {
                // 获取Hook注解配置的顶层路径
                String value = hook.value();
                // 获取Hook类的所有公共方法
                Method[] methods = c.getMethods();
                // A hook with a blank value contributes no advice at all, even when its methods
                // carry annotations.
                if (StringUtils.isNotBlank(value)) {
                    // 获取分隔符，如果顶层路径含有 / 符号，就用 / 分隔，否则用 # 分隔
                    String separator = value.contains("/") ? "/" : "#";
                    // getMethods includes inherited public methods; any without advice annotations
                    // add nothing.
                    for (Method method : methods) {
                        // 存放代理方法完整路径的 List
                        List<String> proxiedMethods = new ArrayList<>();
                        // 解析前置方法注解
                        Before before = method.getAnnotation(Before.class);
                        // One advice method can target several paths, and each one is registered
                        // separately; the annotation store is keyed by the advice method, so
                        // repeated puts store the same value.
                        if (before != null) {
                            // 遍历每一个前置切点路径
                            for (String proxiedMethod : before.method()) {
                                // 拼接前置代理方法的完整路径
                                String path = pathJoiner(separator, value, proxiedMethod);
                                // 暂时存放进proxiedMethods中
                                proxiedMethods.add(path);
                                // 存放进容器map中，key为路径，value为切面方法
                                addMethod(LOOM_BEFORE_METHODS, path, method);
                                // 存放前置注解值到容器中，key为带参数的方法路径
                                LOOM_BEFORES.put(MethodUtil.getPathWithSimpleArgs(method), before);
                                // 如果前置注解的实施方法为强制代理的，就存入强制代理容器中
                                if (before.type().equals(InvokeType.AGENT)) {
                                    FORCE_AGENT_METHODS.add(path);
                                }
                            }
                        }
                        // A method that carries both annotations is registered in both maps, and
                        // its after paths join proxiedMethods as well.
                        After after = method.getAnnotation(After.class);
                        // 解析后置方法注解
                        if (after != null) {
                            // 遍历每一个后置切点路径
                            for (String proxiedMethod : after.method()) {
                                String path = pathJoiner(separator, value, proxiedMethod);
                                proxiedMethods.add(path);
                                addMethod(LOOM_AFTER_METHODS, path, method);
                                LOOM_AFTERS.put(MethodUtil.getPathWithSimpleArgs(method), after);
                                if (after.type().equals(InvokeType.AGENT)) {
                                    FORCE_AGENT_METHODS.add(path);
                                }
                            }
                        }
                        // 解析需跳过的方法注解
                        Skip skip = method.getAnnotation(Skip.class);
                        // Skip covers only the targets listed on this same method's Before/After;
                        // a lone @Skip adds an empty list.
                        if (skip != null) {
                            // 这里将proxiedMethods的完整路径放进skip容器，就跳过对应的增强方法
                            SKIP_METHODS.addAll(proxiedMethods);
                        }
                    }
                }
            }
        }
        stopWatch.stop();
        stopWatch.start("后续操作");
        // Hooks written against URL patterns are moved to the handler method's signature key, so
        // lookups by Method can find them; the URL key is removed afterwards.
        if (handlerMethods != null) {
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handlerMethods.entrySet()) {
                // The check runs only when JVM assertions are enabled; otherwise a null condition
                // reaches the next line directly.
                assert entry.getKey().getPatternsCondition() != null;
                Set<String> pathList = entry.getKey().getPatternsCondition().getPatterns();
                pathList = null == pathList ? new HashSet<>(0) : pathList;
                String path = MethodUtil.getPathWithSimpleArgs(entry.getValue().getMethod());
                for (String apiPath : pathList) {
                    if (LOOM_BEFORE_METHODS.containsKey(apiPath)) {
                        // addMethod adds to any list already stored under the handler path, so
                        // advice of several keys of one handler is merged.
                        LOOM_BEFORE_METHODS.get(apiPath).forEach(m -> addMethod(LOOM_BEFORE_METHODS, path, m));
                        LOOM_BEFORE_METHODS.remove(apiPath);
                    }
                    if (LOOM_AFTER_METHODS.containsKey(apiPath)) {
                        LOOM_AFTER_METHODS.get(apiPath).forEach(m -> addMethod(LOOM_AFTER_METHODS, path, m));
                        LOOM_AFTER_METHODS.remove(apiPath);
                    }
                    // Forced-agent and skip marks follow the same move from URL pattern to handler
                    // key.
                    if (FORCE_AGENT_METHODS.contains(apiPath)) {
                        FORCE_AGENT_METHODS.add(path);
                        FORCE_AGENT_METHODS.remove(apiPath);
                    }
                    if (SKIP_METHODS.contains(apiPath)) {
                        SKIP_METHODS.add(path);
                        SKIP_METHODS.remove(apiPath);
                    }
                }
            }
        }

        // Logs the number of target keys in each map, not the number of advice methods.
        logger.info("LOOM_BEFORE_METHODS keys => {}", LOOM_BEFORE_METHODS.size());
        logger.info("LOOM_AFTER_METHODS => {}", LOOM_AFTER_METHODS.size());
        // 为所有方法配置优先级
        methodInterceptorSort(LOOM_BEFORE_METHODS);
        methodInterceptorSort(LOOM_AFTER_METHODS);
        stopWatch.stop();
        logger.info("loom init over. {}", stopWatch.toString());
    }

    /**
     * 计算增强方法的排序值
     *
     * @param method 需要排序的方法
     * @return 顺序权重
     */
    private static int calcSortValue(Method method) {
        // The order is the @Hook class order plus the method's @After and @Before orders; a
        // missing annotation adds 0. For example, Hook 10 and Before 2 give 12. The result is
        // cached by the advice method's path.
        String cacheKey = MethodUtil.getPathWithSimpleArgs(method);
        if (METHOD_ORDER_CACHE.containsKey(cacheKey)) {
            return METHOD_ORDER_CACHE.get(cacheKey);
        }
        int res = 0;
        Hook hook = AnnotationUtils.getAnnotation(method.getDeclaringClass(), Hook.class);
        if (Objects.nonNull(hook)) {
            res += hook.order();
        }
        After after = AnnotationUtils.getAnnotation(method, After.class);
        if (Objects.nonNull(after)) {
            res += after.order();
        }
        Before before = AnnotationUtils.getAnnotation(method, Before.class);
        if (Objects.nonNull(before)) {
            res += before.order();
        }
        METHOD_ORDER_CACHE.put(cacheKey, res);
        return res;
    }

    /**
     * 将增强方法按执行顺序进行排序
     *
     * @param map 特定注解类型的map
     */
    private static void methodInterceptorSort(Map<String, List<Method>> map) {
        for (Map.Entry<String, List<Method>> entry : map.entrySet()) {
            // The first pass fills the cache so the comparator only reads cached values; List.sort
            // is stable, so equal orders keep their registration order.
            entry.getValue().forEach(LoomAdviceContainer::calcSortValue);
            entry.getValue().sort(Comparator.comparingInt(LoomAdviceContainer::calcSortValue));
        }
    }

    /**
     * 打印方法拦截器的方法
     *
     * @param map 拦截器map
     * @param tag 打印时的标签
     */
    private static void logMethodInterceptor(Map<String, List<Method>> map, String tag) {
        // Logs one debug line per target key, giving the number of advice methods stored there.
        for (Map.Entry<String, List<Method>> stringListEntry : map.entrySet()) {
            logger.debug("{} => {}, size => {}", tag, stringListEntry.getKey(), stringListEntry.getValue().size());
        }
    }

    /**
     * 添加方法到目标容器中，注意目标容器的key是路径，value才是方法
     *
     * @param map    目标容器
     * @param path   被增强方法的完整路径
     * @param method 增强方法
     */
    public static void addMethod(Map<String, List<Method>> map, String path, Method method) {
        // The existing list is found by the raw path but stored back under the formatted key; the
        // same method is not checked for twice, so it can appear more than once.
        List<Method> methods;
        if (map.containsKey(path)) {
            methods = map.get(path);
        } else {
            methods = new ArrayList<>();
        }
        methods.add(method);
        addMethods(map, path, methods);
    }

    /**
     * 规范化path后，将path和方法列表保存至map
     *
     * @param map     保存增强方法的map
     * @param path    被增强方法路径
     * @param methods 方法列表
     */
    private static void addMethods(Map<String, List<Method>> map, String path, List<Method> methods) {
        // Every key goes through PathUtil.formatRegexPath, which is why the getters fall back to
        // the formatted form.
        map.put(PathUtil.formatRegexPath(path), methods);
    }


    /**
     * 判断这个方法是否有hook
     *
     * @param method 方法
     * @return 是否有hook
     */
    public static boolean isPresentPath(Method method) {
        // Only the raw signature path is checked here; the String overload also tries the
        // formatted key.
        String methodFullPath = MethodUtil.getPathWithSimpleArgs(method);
        return LOOM_BEFORE_METHODS.containsKey(methodFullPath) || LOOM_AFTER_METHODS.containsKey(methodFullPath);
    }

    /**
     * 判断是否存在hook
     *
     * @param methodFullPath 方法全路径
     * @return 是否存在hook
     */
    public static boolean isPresentPath(String methodFullPath) {
        // 规范化后的方法路径
        String formatKey = PathUtil.formatRegexPath(methodFullPath);

        // A hook counts if either map holds the raw path or its formatted form.
        return LOOM_BEFORE_METHODS.containsKey(methodFullPath) || LOOM_AFTER_METHODS.containsKey(methodFullPath)
                || LOOM_BEFORE_METHODS.containsKey(formatKey) || LOOM_AFTER_METHODS.containsKey(formatKey);
    }

    /**
     * 判断是否存在hook
     *
     * @param className 类全路径
     * @return 是否存在hook
     */
    public static boolean isPresentClass(String className) {
        // A class matches when the part of any key before the first "#", used as a full-match
        // regex, matches className. For example, "com.a.Svc#save" matches "com.a.Svc". Keys that
        // are not valid regexes are skipped silently.
        boolean isPresent = false;
        // 判断before map
        for (String m : LOOM_BEFORE_METHODS.keySet()) {
            if (isPresent) {
                break;
            }
            try {
                isPresent = Pattern.matches(m.split("#")[0], className);
            } catch (Exception ignored) {
            }
        }

        // 判断after map
        for (String m : LOOM_AFTER_METHODS.keySet()) {
            if (isPresent) {
                break;
            }
            try {
                isPresent = Pattern.matches(m.split("#")[0], className);
            } catch (Exception ignored) {
            }
        }
        return isPresent;
    }

    /**
     * 判断是否存在hook
     *
     * @param methodFullPath 方法全路径
     * @return 是否存在hook
     */
    public static boolean isPresentPath(String methodFullPath, LoomAdviceType loomAdviceType) {
        // Checks the raw key only, without the formatted fallback; a null type throws on equals.
        if (loomAdviceType.equals(LoomAdviceType.BEFORE)) {
            return LOOM_BEFORE_METHODS.containsKey(methodFullPath);
        } else if (loomAdviceType.equals(LoomAdviceType.AFTER)) {
            return LOOM_AFTER_METHODS.containsKey(methodFullPath);
        }
        return false;
    }


    /**
     * 根据方法获取方法的前置增强
     *
     * @param method 被增强方法
     * @return before方法列表
     */
    public static List<Method> getBeforeMethods(Method method) {
        // Falls back to the formatted key when the raw path has no list; returns null when neither
        // is present.
        String path = MethodUtil.getPathWithSimpleArgs(method);
        if (Objects.isNull(LOOM_BEFORE_METHODS.get(path))) {
            return LOOM_BEFORE_METHODS.get(PathUtil.formatRegexPath(path));
        }
        return LOOM_BEFORE_METHODS.get(path);
    }

    /**
     * 根据方法获取方法的后置增强
     *
     * @param method 被增强方法
     * @return after方法列表
     */
    public static List<Method> getAfterMethods(Method method) {
        String path = MethodUtil.getPathWithSimpleArgs(method);
        if (Objects.isNull(LOOM_AFTER_METHODS.get(path))) {
            return LOOM_AFTER_METHODS.get(PathUtil.formatRegexPath(path));
        }
        return LOOM_AFTER_METHODS.get(path);
    }

    /**
     * 获取前置方法
     *
     * @param param 方法参数
     * @return 前置方法列表
     */
    public static List<Method> getBeforeMethods(LoomMethodParam param) {
        // Uses the precomputed invocationPath instead of deriving one from a Method.
        String path = param.invocationPath;
        if (Objects.isNull(LOOM_BEFORE_METHODS.get(path))) {
            return LOOM_BEFORE_METHODS.get(PathUtil.formatRegexPath(path));
        }
        return LOOM_BEFORE_METHODS.get(path);
    }

    /**
     * 获取后置方法
     *
     * @param param 方法参数
     * @return 后置方法列表
     */
    public static List<Method> getAfterMethods(LoomMethodParam param) {
        String path = param.invocationPath;
        if (Objects.isNull(LOOM_AFTER_METHODS.get(path))) {
            return LOOM_AFTER_METHODS.get(PathUtil.formatRegexPath(path));
        }
        return LOOM_AFTER_METHODS.get(path);
    }

    /**
     * 根据path获取拦截方法
     *
     * @param proxiedMethod 被拦截方法完整路径
     * @return 拦截方法列表
     */
    public static List<Method> getBeforeMethods(String proxiedMethod) {
        // Exact key lookup with no formatted fallback.
        return LOOM_BEFORE_METHODS.get(proxiedMethod);
    }

    /**
     * 根据path获取拦截方法
     *
     * @param proxiedMethod 被拦截方法完整路径
     * @return 拦截方法列表
     */
    public static List<Method> getAfterMethods(String proxiedMethod) {
        return LOOM_AFTER_METHODS.get(proxiedMethod);
    }

    /**
     * 接入aop容器的方法
     *
     * @param method 方法
     */
    public static void addSpringProxiedMethod(Method method) {
        // Once a method is recorded here, addAgentProxiedMethod ignores it, so AOP registration
        // takes precedence when it comes first.
        LoomMetricContainer.addLocalMethod(method);
        LOOM_SPRING_PROXIED_METHODS.add(method);
        logger.info(String.format("Loom enhanced method : %s ,enhanced type :aop", method));
    }

    /**
     * 使用agent代理的方法
     *
     * @param method 方法
     */
    public static void addAgentProxiedMethod(Method method) {
        // A method already proxied by Spring AOP is not added to the agent set or registered again
        // with metrics.
        if (LOOM_SPRING_PROXIED_METHODS.contains(method)) {
            return;
        }
        LOOM_AGENT_PROXIED_METHODS.add(method);
        LoomMetricContainer.addLocalMethod(method);
        logger.info(String.format("Loom enhanced method : %s ,enhanced type : agent", method));
    }


    /**
     * 获取agent代理的方法
     */
    public static HashSet<Method> getAgentProxiedMethods() {
        // Returns the live set, not a copy; changes made by callers alter the container.
        return LOOM_AGENT_PROXIED_METHODS;
    }

    /**
     * 获取强制代理的方法
     */
    public static Set<String> getForceAgentMethods() {
        return FORCE_AGENT_METHODS;
    }

    /**
     * 获取所有增强方法
     */
    public static Map<String, Object> getMethods() {
        // Before/after entries are rebuilt with advice method names instead of Method objects,
        // while "no_aop" exposes the live forced-agent set.
        Map<String, Object> map = new HashMap<>();
        Map<String, List<String>> before = new HashMap<>();
        for (Map.Entry<String, List<Method>> entry : LOOM_BEFORE_METHODS.entrySet()) {
            before.put(entry.getKey(), MethodUtil.getPathWithSimpleArgs(entry.getValue()));
        }
        Map<String, List<String>> after = new HashMap<>();
        for (Map.Entry<String, List<Method>> entry : LOOM_AFTER_METHODS.entrySet()) {
            after.put(entry.getKey(), MethodUtil.getPathWithSimpleArgs(entry.getValue()));

        }
        map.put("before", before);
        map.put("after", after);
        map.put("no_aop", FORCE_AGENT_METHODS);
        return map;
    }

    /**
     * 判断是否为通过aop代理的增强方法
     */
    public static boolean isAopMethod(Method method) {
        // Any target not marked forced-agent counts as AOP, including paths with no advice at all.
        String methodFullPath = MethodUtil.getPathWithSimpleArgs(method);
        return !(FORCE_AGENT_METHODS.contains(methodFullPath));
    }

    public static boolean isAopMethod(String methodFullPath) {
        return !(FORCE_AGENT_METHODS.contains(methodFullPath));
    }

    public static boolean isSkipMethod(Method method) {
        // Uses the raw signature path only; skip keys are stored unformatted.
        String methodFullPath = MethodUtil.getPathWithSimpleArgs(method);
        return SKIP_METHODS.contains(methodFullPath);
    }

    public static boolean isSkipMethod(String methodFullPath) {
        return SKIP_METHODS.contains(methodFullPath);
    }

    /**
     * The before and after advice and the reg hooks, as the mode hook report lists them.
     */
    public static List<WeaModeHookInfo> getModeHooks() {
        // Lists before advice first, then after advice, then both reg-hook lists in that order.
        List<WeaModeHookInfo> res = new ArrayList<>();
        addModeHooks(res, LOOM_BEFORE_METHODS, LoomConstant.LOOM_BEFORE);
        addModeHooks(res, LOOM_AFTER_METHODS, LoomConstant.LOOM_AFTER);
        res.addAll(LoomRegHookContainer.REG_HOOKS_LIST);
        res.addAll(LoomRegHookContainer.WEA_REG_HOOK_LIST);
        return res;
    }

    private static void addModeHooks(List<WeaModeHookInfo> res, Map<String, List<Method>> map, String hookType) {
        for (Map.Entry<String, List<Method>> entry : map.entrySet()) {
            for (Method method : entry.getValue()) {
                Before before = method.getAnnotation(Before.class);
                After after = method.getAnnotation(After.class);
                // hookType decides which annotation supplies the tenant keys, status and log flag;
                // isSync is always "1", and the order comes from calcSortValue, which also fills
                // the cache.
                boolean isBefore = LoomConstant.LOOM_BEFORE.equals(hookType);
                String[] tks = isBefore ? before.tenantKeys() : after.tenantKeys();
                res.add(WeaModeHookInfo.builder()
                        .hookPath(entry.getKey())
                        .secClazz(method.getDeclaringClass().getName())
                        .secMethod(method.getName())
                        .hookType(hookType.toLowerCase())
                        .orderNum(calcSortValue(method))
                        .isSync("1")
                        .hook_status(isBefore ? before.status() : after.status())
                        .secJar(PathUtil.getJarNameByClazz(method.getDeclaringClass()))
                        .enableLog(isBefore ? before.enableLog() : after.enableLog())
                        .exec_tks(String.join(",", tks))
                        .build());
            }
        }
    }

    /**
     * The seconddev methods that the remote configuration names ("class#method:tenant") for this
     * call and the current tenant.
     */
    public static List<Method> getSecondevBeforeMethods(LoomMethodParam param) {
        // Names come from the remote configuration and are resolved by reflection on each call;
        // nothing is cached.
        return getSecondevMethods(param.invocationPath, LoomAdviceType.BEFORE);
    }

    public static List<Method> getSecondevAfterMethods(LoomMethodParam param) {
        return getSecondevMethods(param.invocationPath, LoomAdviceType.AFTER);
    }

    /**
     * Names that fail to resolve are dropped; the result keeps the order of the names.
     */
    private static List<Method> getSecondevMethods(String invocationPath, LoomAdviceType type) {
        List<Method> res = new ArrayList<>();
        for (String name : getSecondevNames(invocationPath, type)) {
            Method method = findSecondevMethod(name);
            if (method != null) {
                res.add(method);
            }
        }
        return res;
    }

    /**
     * "class#method" of each named seconddev method to the hook path it was configured on.
     */
    public static Map<String, String> getSecondevMethod2Path(String invocationPath, boolean isBefore) {
        Map<String, String> res = new HashMap<>();
        // Only the part after the first "&&" is used for the remote mapping lookup, so
        // "/api/x&&com.a.Svc#save" uses "com.a.Svc#save". Every method found maps to that same
        // hook path.
        String methodPath = invocationPath.contains("&&") ? invocationPath.substring(invocationPath.indexOf("&&") + 2) : invocationPath;
        String hookPath = LoomRemoteAdviceContainer.getRemoteBeforeMapping(methodPath);
        for (Method method : getSecondevMethods(invocationPath, isBefore ? LoomAdviceType.BEFORE : LoomAdviceType.AFTER)) {
            res.put(MethodUtil.methodGetPathName(method), hookPath);
        }
        return res;
    }

    private static List<String> getSecondevNames(String invocationPath, LoomAdviceType type) {
        String tenantKey = BaseUtils.getTenantKey();
        List<String> res = new ArrayList<>();
        // Each "&&"-separated segment is looked up on its own. An entry is "name:tenant" split at
        // the last ':', so an entry with no ':' makes substring throw. A name is kept if it has
        // '#', is not already listed, and its tenant is ALL_TEAMS or matches the current tenant
        // ignoring case. For example, "com.a.Svc#save:t1" is kept for tenant "T1".
        for (String path : invocationPath.split("&&")) {
            List<String> entries = LoomRemoteAdviceContainer.getMethods(path, type);
            if (entries == null) {
                continue;
            }
            for (String entry : entries) {
                String name = entry.substring(0, entry.lastIndexOf(':'));
                String tenant = entry.substring(entry.lastIndexOf(':') + 1);
                if (name.contains("#") && !res.contains(name)
                        && (LoomConstant.ALL_TEAMS.equals(tenant) || StrUtil.equalsIgnoreCase(tenant, tenantKey))) {
                    res.add(name);
                }
            }
        }
        return res;
    }

    /**
     * A name is "class#method" or "class#method(SimpleArgs)".
     */
    private static Method findSecondevMethod(String name) {
        try {
            // The class is loaded by the text before the first '#'; callers pass only names
            // containing '#'. The first public method whose name or simple-args path equals the
            // whole name is returned.
            Class<?> cls = ClassUtils.forName(name.substring(0, name.indexOf('#')), null);
            for (Method method : cls.getMethods()) {
                if (name.equals(MethodUtil.methodGetPathName(method)) || name.equals(MethodUtil.getPathWithSimpleArgs(method))) {
                    return method;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // A missing or unlinkable class is logged and treated as no method, so it doesn't stop
            // the other names.
            logger.warn("seconddev method {} not found", name);
        }
        return null;
    }
}
