/*
 * Fetches advice hooks from a remote service as JSON and keeps them in static maps that
 * interceptors query on each call. init reads the body of GET <remoteUrl>/loom/getRemoteHooks and
 * fills the before and after maps, keyed by URL pattern. It then walks the Spring handler methods
 * and re-keys each matching pattern under the handler's method path, recording the pair in
 * MAPPING. The contains checks first require hooks for the current tenant key, then test the
 * invocation path directly or through the inverse of MAPPING. All state is static and every init
 * clears it first; an init with handler methods must run before the no-argument init can re-key
 * patterns.
 */
package com.zalmevel.loom.context.container;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.loom.context.cache.LoomContext;
import com.zalmevel.loom.context.common.collections.LoomRegexHashMap;
import com.zalmevel.loom.context.common.collections.LoomRegexHashSet;
import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.util.PathUtil;
import com.zalmevel.loom.context.common.vo.LoomMethodParam;
import com.zalmevel.loom.context.configuration.propertites.LoomProperties;
import com.zalmevel.loom.context.constance.LoomAdviceType;
import com.zalmevel.loom.context.enums.LoomEnum;
import com.zalmevel.loom.context.util.BaseUtils;
import com.zalmevel.loom.context.util.LoomHookUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * This is a Spring bean, but every field is static, so all instances and all static callers share
 * the same maps.
 */
@Component
public class LoomRemoteAdviceContainer {
    private static final Logger log = LoggerFactory.getLogger(LoomRemoteAdviceContainer.class);
    private static final Log logger = LogFactory.getLog(LoomRemoteAdviceContainer.class);

    /**
     * Hook lists per path, each entry written as "hookName:key", where key is the inner JSON key
     * that checkHasMethod looks up as a tenant key. Keys start as URL patterns; init replaces
     * matched patterns with regex-formatted method paths.
     */
    private static final Map<String, List<String>> LOOM_BEFORE_METHODS = new LoomRegexHashMap<>();
    private static final Map<String, List<String>> LOOM_AFTER_METHODS = new LoomRegexHashMap<>();
    /**
     * Maps a method path from MethodUtil.getPathWithSimpleArgs to the URL pattern its hooks came
     * from. As a HashBiMap, put throws IllegalArgumentException if the pattern is already bound to
     * a different method path.
     */
    private static final BiMap<String, String> MAPPING = HashBiMap.create();
    /**
     * Methods already enhanced through Spring AOP; addAgentProxiedMethod reads it so that such a
     * method is not registered a second time.
     */
    private static final HashSet<Method> LOOM_SPRING_PROXIED_METHODS = new HashSet<>();
    private static final HashSet<Method> LOOM_AGENT_PROXIED_METHODS = new HashSet<>();
    /**
     * Paths from the no_aop array; init moves an entry from its URL pattern to the method path
     * along with the hook list.
     */
    private static final Set<String> NO_AOP_METHOD = new LoomRegexHashSet();
    /**
     * Inner JSON key to hook list, merged across all paths; a key seen under several paths keeps
     * the list read last. checkHasMethod only tests whether a list exists and is non-empty.
     */
    private static final Map<String, List<String>> remoteBeforeHooks = Maps.newHashMap();
    private static final Map<String, List<String>> remoteAfterHooks = Maps.newHashMap();

    /**
     * Set by the init overloads that take arguments and reused by later no-argument init calls.
     */
    private static Map<RequestMappingInfo, HandlerMethod> handlerMethods = null;
    private static LoomProperties loomProperties = null;

    /**
     * Called at the start of every init, so a failed fetch afterwards leaves the container empty
     * instead of holding the previous hooks.
     */
    public static void resetContainer() {
        LOOM_BEFORE_METHODS.clear();
        LOOM_AFTER_METHODS.clear();
        MAPPING.clear();
        LOOM_SPRING_PROXIED_METHODS.clear();
        LOOM_AGENT_PROXIED_METHODS.clear();
        NO_AOP_METHOD.clear();
        remoteBeforeHooks.clear();
        remoteAfterHooks.clear();
    }

    public static void init() {
        resetContainer();
        long start = System.currentTimeMillis();
        // Without properties, the value already held in LoomContext.remoteUrl is used.
        if (loomProperties != null) {
            LoomContext.remoteUrl = loomProperties.getUrl();
        }
        try {
            String remoteHooks = "";
            // With no URL no request is made, and the maps stay empty.
            if (StringUtils.isNotEmpty(LoomContext.remoteUrl)) {
                SimpleClientHttpRequestFactory clientHttpRequestFactory
                        = new SimpleClientHttpRequestFactory();
                // The 1 s connect and 2 s read timeouts bound how long init waits; a timeout ends
                // up in the catch below.
                clientHttpRequestFactory.setConnectTimeout(1000);
                clientHttpRequestFactory.setReadTimeout(2000);
                RestTemplate client = new RestTemplate(clientHttpRequestFactory);
                ResponseEntity<String> responseEntity = client.getForEntity(LoomContext.remoteUrl + "/loom/getRemoteHooks", String.class);
                // With RestTemplate's default error handler, 4xx and 5xx responses throw into the
                // catch; other non-200 statuses leave remoteHooks empty, so nothing is parsed.
                if (responseEntity.getStatusCode().equals(HttpStatus.OK)) {
                    remoteHooks = responseEntity.getBody();
                }
            }
            if (StringUtils.isNotEmpty(remoteHooks)) {
                JSONObject object = JSON.parseObject(remoteHooks);
                // An absent "before" or "after" counts as empty. Entries added before a failure
                // stay in the maps.
                JSONObject before = ObjectUtils.defaultIfNull(object.getJSONObject("before"), new JSONObject());
                // Each value must be an object of string arrays, otherwise the cast fails into the
                // catch. Example: {"before":{"/order/pay":{"teamA":["audit","log"]}}} yields
                // LOOM_BEFORE_METHODS["/order/pay"] = ["audit:teamA","log:teamA"] and
                // remoteBeforeHooks["teamA"] = ["audit","log"].
                for (Map.Entry<String, Object> entry : before.entrySet()) {
                    Map<String, List<String>> maps = (Map<String, List<String>>) entry.getValue();
                    List<String> resPath = Lists.newArrayList();
                    for (Map.Entry<String, List<String>> sub : maps.entrySet()) {
                        remoteBeforeHooks.put(sub.getKey(), sub.getValue());
                        resPath.addAll(sub.getValue().stream().map(x -> x + ":" + sub.getKey()).collect(Collectors.toList()));
                    }
                    LOOM_BEFORE_METHODS.put(entry.getKey(), resPath);
                }
                // Same layout as the before section, filling the after maps.
                JSONObject after = ObjectUtils.defaultIfNull(object.getJSONObject("after"), new JSONObject());
                for (Map.Entry<String, Object> entry : after.entrySet()) {
                    Map<String, List<String>> maps = (Map<String, List<String>>) entry.getValue();
                    List<String> resPath = Lists.newArrayList();
                    for (Map.Entry<String, List<String>> sub : maps.entrySet()) {
                        remoteAfterHooks.put(sub.getKey(), sub.getValue());
                        resPath.addAll(sub.getValue().stream().map(x -> (x + ":" + sub.getKey())).collect(Collectors.toList()));
                    }
                    LOOM_AFTER_METHODS.put(entry.getKey(), resPath);
                }

                // A missing or empty no_aop array adds nothing.
                JSONArray noAop = object.getJSONArray("no_aop");
                if (noAop != null && !noAop.isEmpty()) {
                    List<String> noAopMethods = noAop.toJavaList(String.class);
                    NO_AOP_METHOD.addAll(noAopMethods);
                }
            }
        } catch (Exception e) {
            // the service goes on with the remote hooks read so far
            logger.error("loom remote hooks fetch or parse error: ", e);
        }
        // Without handler methods, keys stay as URL patterns. This loop is outside the try, so an
        // exception here leaves init.
        if (handlerMethods != null) {
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handlerMethods.entrySet()) {
                assert entry.getKey().getPatternsCondition() != null;
                Set<String> pathList = entry.getKey().getPatternsCondition().getPatterns();
                pathList = null == pathList ? new HashSet<>(0) : pathList;
                // MAPPING stores this raw path, while addPath keys the hook list by its
                // regex-formatted form.
                String path = MethodUtil.getPathWithSimpleArgs(entry.getValue().getMethod());
                for (String apiPath : pathList) {
                    // Only patterns that carry hooks are mapped. The list moves from the pattern
                    // key to the method path and the pattern key is removed. A handler with
                    // several hooked patterns keeps the last one in MAPPING, because put replaces
                    // the value of an existing key.
                    if (LOOM_BEFORE_METHODS.containsKey(apiPath)) {
                        MAPPING.put(path, apiPath);
                        addPath(LOOM_BEFORE_METHODS, path, LOOM_BEFORE_METHODS.get(apiPath));
                        LOOM_BEFORE_METHODS.remove(apiPath);
                        // The no_aop flag follows the move, so isAopMethod asked with the method
                        // path sees it.
                        if (NO_AOP_METHOD.contains(apiPath)) {
                            NO_AOP_METHOD.add(path);
                            NO_AOP_METHOD.remove(apiPath);
                        }
                    }
                    if (LOOM_AFTER_METHODS.containsKey(apiPath)) {
                        MAPPING.put(path, apiPath);
                        addPath(LOOM_AFTER_METHODS, path, LOOM_AFTER_METHODS.get(apiPath));
                        LOOM_AFTER_METHODS.remove(apiPath);
                        if (NO_AOP_METHOD.contains(apiPath)) {
                            NO_AOP_METHOD.add(path);
                            NO_AOP_METHOD.remove(apiPath);
                        }
                    }
                }
            }
        }
        logger.info("loom remote init over => " + (System.currentTimeMillis() - start) + ", before => " + LOOM_BEFORE_METHODS.size() + ", after => " + LOOM_AFTER_METHODS.size());
    }

    /**
     * Entry point for callers holding the bean; the arguments still go into the static fields
     * shared with the static overload.
     */
    public void init(Map<RequestMappingInfo, HandlerMethod> handlerMethods, LoomProperties loomProperties) {
        LoomRemoteAdviceContainer.handlerMethods = handlerMethods;
        LoomRemoteAdviceContainer.loomProperties = loomProperties;
        init();
    }

    /**
     * Called by LoomAdviceBoot once the local container is built.
     */
    public static void init(Map<RequestMappingInfo, HandlerMethod> handlerMethods, LoomProperties loomProperties,
                            LoomHookUtil loomHookUtil) {
        LoomRemoteAdviceContainer.handlerMethods = handlerMethods;
        LoomRemoteAdviceContainer.loomProperties = loomProperties;
        init();
    }

    /**
     * Method path to the URL pattern its remote hooks were configured on.
     */
    public static BiMap<String, String> getRemotePathMapping() {
        // Returns the live BiMap, not a copy; its inverse() maps a URL pattern back to the method
        // path.
        return MAPPING;
    }

    /**
     * Keys by PathUtil.formatRegexPath(path), while MAPPING keeps the unformatted path.
     */
    private static void addPath(Map<String, List<String>> map, String path, List<String> methods) {

        map.put(PathUtil.formatRegexPath(path), methods);

    }

    /**
     * Advice types other than BEFORE and AFTER return false.
     */
    public static boolean isPresentPath(String methodFullPath, LoomAdviceType loomAdviceType) {
        if (loomAdviceType.equals(LoomAdviceType.BEFORE)) {
            return LOOM_BEFORE_METHODS.containsKey(methodFullPath);
        } else if (loomAdviceType.equals(LoomAdviceType.AFTER)) {
            return LOOM_AFTER_METHODS.containsKey(methodFullPath);
        }
        return false;
    }

    public static boolean isPresentPath(Method method) {
        String methodFullPath = MethodUtil.getPathWithSimpleArgs(method);
        return LOOM_BEFORE_METHODS.containsKey(methodFullPath) || LOOM_AFTER_METHODS.containsKey(methodFullPath);
    }

    public static boolean isPresentPath(String methodFullPath) {
        return LOOM_BEFORE_METHODS.containsKey(methodFullPath) || LOOM_AFTER_METHODS.containsKey(methodFullPath);
    }

    /**
     * Adds without checking the agent set; addAgentProxiedMethod skips a method only when this
     * registration ran first.
     */
    public static void addSpringProxiedMethod(Method method) {
        LOOM_SPRING_PROXIED_METHODS.add(method);
        LoomMetricContainer.addRemoteMethod(method);
        logger.info(String.format("Loom enhanced method : %s ,enhanced type :remote aop", method));
    }

    /**
     * A method already registered through Spring returns here, so it is not added to
     * LoomMetricContainer a second time.
     */
    public static void addAgentProxiedMethod(Method method) {
        if (LOOM_SPRING_PROXIED_METHODS.contains(method)) {
            return;
        }
        LOOM_AGENT_PROXIED_METHODS.add(method);
        LoomMetricContainer.addRemoteMethod(method);
        logger.info(String.format("Loom enhanced method : %s ,enhanced type : remote agent", method));
    }

    /**
     * Returns the URL pattern the method's hooks were configured on, or the method path itself
     * when init did not re-key it; a handler mapped from /order/pay yields /order/pay.
     */
    public static String getRemoteBeforeMapping(Method method) {
        String path = MethodUtil.getPathWithSimpleArgs(method);
        return MAPPING.getOrDefault(path, path);
    }

    public static String getRemoteBeforeMapping(String path) {
        return MAPPING.getOrDefault(path, path);
    }

    /**
     * With a non-blank tenant key, this passes only if the hook map holds a non-empty list under
     * the key as given or lower-cased; tenant "TeamA" passes with hooks configured for "teama". A
     * blank tenant key passes, and any enum value other than the two remote ones fails.
     * loomMethodParam is not read.
     */
    private static boolean checkHasMethod(LoomMethodParam loomMethodParam, LoomEnum loomEnum) {
        String tenantKey = BaseUtils.getTenantKey();
        if (loomEnum == LoomEnum.REMOTE_BEFORE) {
            if (StringUtils.isNotBlank(tenantKey)) {
                List<String> tenantHooks = remoteBeforeHooks.get(tenantKey);
                // also look up the lower-cased tenant key
                List<String> lowerCaseTenantHooks = remoteBeforeHooks.get(tenantKey.toLowerCase());
                if ((Objects.isNull(tenantHooks) || tenantHooks.isEmpty()) && (Objects.isNull(lowerCaseTenantHooks) || lowerCaseTenantHooks.isEmpty())) {
                    return false;
                }
            }
        } else if (loomEnum == LoomEnum.REMOTE_AFTER) {
            if (StringUtils.isNotBlank(tenantKey)) {
                List<String> tenantHooks = remoteAfterHooks.get(tenantKey);
                // also look up the lower-cased tenant key
                List<String> lowerCaseTenantHooks = remoteAfterHooks.get(tenantKey.toLowerCase());
                if ((Objects.isNull(tenantHooks) || tenantHooks.isEmpty()) && (Objects.isNull(lowerCaseTenantHooks) || lowerCaseTenantHooks.isEmpty())) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * After the tenant check, tries the invocation path as a key, then the method path
     * MAPPING.inverse() gives for it when it is a mapped URL pattern, both plain and with a ":"
     * suffix or ":all_teams" suffix. When the inverse has no entry, those lookups use the literal
     * key OCCUPIED_VALUE.
     */
    public static boolean beforeContains(LoomMethodParam loomMethodParam) {
        if (!checkHasMethod(loomMethodParam, LoomEnum.REMOTE_BEFORE)) {
            return false;
        }
        String invocationPath = loomMethodParam.invocationPath;
        String currentTenantKey = "";
        return LOOM_BEFORE_METHODS.containsKey(invocationPath)
                || LOOM_BEFORE_METHODS.containsKey(MAPPING.inverse().getOrDefault(invocationPath, "OCCUPIED_VALUE"))
                || LOOM_BEFORE_METHODS.containsKey(MAPPING.inverse().getOrDefault(invocationPath, "OCCUPIED_VALUE") + ":" + currentTenantKey)
                || LOOM_BEFORE_METHODS.containsKey(MAPPING.inverse().getOrDefault(invocationPath, "OCCUPIED_VALUE") + ":all_teams");
    }

    /**
     * Same lookup order as beforeContains, run against the after map.
     */
    public static boolean afterContains(LoomMethodParam loomMethodParam) {
        if (!checkHasMethod(loomMethodParam, LoomEnum.REMOTE_AFTER)) {
            return false;
        }
        String invocationPath = loomMethodParam.invocationPath;
        String currentTenantKey = "";
        return LOOM_AFTER_METHODS.containsKey(invocationPath)
                || LOOM_AFTER_METHODS.containsKey(MAPPING.inverse().getOrDefault(invocationPath, "OCCUPIED_VALUE"))
                || LOOM_AFTER_METHODS.containsKey(MAPPING.inverse().getOrDefault(invocationPath, "OCCUPIED_VALUE") + ":" + currentTenantKey)
                || LOOM_AFTER_METHODS.containsKey(MAPPING.inverse().getOrDefault(invocationPath, "OCCUPIED_VALUE") + ":all_teams");
    }


    /**
     * Hands out the live maps, so the result reflects later init calls, and changes made through
     * it reach the container.
     */
    public static Map<String, Object> getMethods() {
        Map<String, Object> map = new HashMap<>();
        map.put("before", LOOM_BEFORE_METHODS);
        map.put("after", LOOM_AFTER_METHODS);
        return map;
    }

    /**
     * Entries have the form hookName:key; returns null for an unknown path or for an advice type
     * other than BEFORE and AFTER.
     */
    public static List<String> getMethods(String method, LoomAdviceType loomAdviceType) {
        if (loomAdviceType.equals(LoomAdviceType.BEFORE)) {
            return LOOM_BEFORE_METHODS.get(method);
        } else if (loomAdviceType.equals(LoomAdviceType.AFTER)) {
            return LOOM_AFTER_METHODS.get(method);
        }
        return null;
    }

    /**
     * True unless the method path was listed in no_aop.
     */
    public static boolean isAopMethod(Method method) {
        String methodFullPath = MethodUtil.getPathWithSimpleArgs(method);
        return !NO_AOP_METHOD.contains(methodFullPath);
    }

    public static boolean isAopMethod(String methodFullPath) {
        return !NO_AOP_METHOD.contains(methodFullPath);
    }

    /**
     * Uses the part of each key before the first '#' (or the whole key if there is none) as a
     * regex that must match all of className, and stops at the first match. Key com.acme.Order#pay
     * gives com.acme.Order, where each '.' matches any character, so it matches class
     * com.acme.Order. A key that is not a valid regex throws PatternSyntaxException.
     */
    public static boolean isPresentClass(String className) {
        boolean isPresent = false;
        for (String m : LOOM_BEFORE_METHODS.keySet()) {
            if (isPresent) {
                break;
            }
            isPresent = Pattern.matches(m.split("#")[0], className);
        }
        for (String m : LOOM_AFTER_METHODS.keySet()) {
            if (isPresent) {
                break;
            }
            isPresent = Pattern.matches(m.split("#")[0], className);
        }
        return isPresent;
    }
}
