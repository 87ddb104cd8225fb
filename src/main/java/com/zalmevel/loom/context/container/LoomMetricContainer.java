/*
 * Keeps static registries of local and remote advice, mapping each target method path to the paths
 * of the hook methods that run before or after it, plus a concurrent map of enabled flags for each
 * hook path. addLocalMethod and addRemoteMethod fill the path lists by asking LoomAdviceContainer
 * and LoomRemoteAdviceContainer, and the local variant also seeds the status maps from each hook's
 * annotation. The query methods switch on LoomEnum to read either a status map or the
 * @Before/@After annotation held by LoomAdviceContainer. changeMethodStatus overwrites flags at
 * runtime.
 */
package com.zalmevel.loom.context.container;

import cn.hutool.core.util.StrUtil;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.zalmevel.loom.api.annotation.After;
import com.zalmevel.loom.api.annotation.Before;
import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.util.PathUtil;
import com.zalmevel.loom.context.constance.LoomAdviceType;
import com.zalmevel.loom.context.enums.LoomEnum;
import com.zalmevel.loom.context.util.BaseUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * All state is static, so the Spring bean instance itself holds none of it and every caller shares
 * the same maps.
 */
@Component
public class LoomMetricContainer {

    /**
     * 本地-前置方法容器
     */
    private static final Map<String, List<String>> LOCAL_LOOM_BEFORE_METHODS = new HashMap<>();

    /**
     * 本地-后置方法容器
     */
    private static final Map<String, List<String>> LOCAL_LOOM_AFTER_METHODS = new HashMap<>();

    /**
     * 远程-前置方法容器
     */
    private static final Map<String, List<String>> REMOTE_LOOM_BEFORE_METHODS = new HashMap<>();

    /**
     * 远程-后置方法容器
     */
    private static final Map<String, List<String>> REMOTE_LOOM_AFTER_METHODS = new HashMap<>();

    /**
     * 本地-前置端点状态
     */
    private static final Map<String, Boolean> LOCAL_LOOM_BEFORE_STATUS = Maps.newConcurrentMap();

    /**
     * 本地-后置端点状态
     */
    private static final Map<String, Boolean> LOCAL_LOOM_AFTER_STATUS = Maps.newConcurrentMap();

    /**
     * 远程-前置端点状态
     */
    private static final Map<String, Boolean> REMOTE_LOOM_BEFORE_STATUS = Maps.newConcurrentMap();

    /**
     * 远程-后置端点状态
     */
    private static final Map<String, Boolean> REMOTE_LOOM_AFTER_STATUS = Maps.newConcurrentMap();


    /**
     * 获取注解中对应的状态
     *
     * @param key
     * @param loomEnum
     * @return
     */
    public static boolean getOriginStatus(String key, LoomEnum loomEnum) {
        // Returns the status declared on the annotation, not the runtime flag, so changes made
        // through changeMethodStatus are not seen here; remote types always yield false.
        if (LoomEnum.LOCAL_BEFORE == loomEnum) {
            Before beforeAnno = LoomAdviceContainer.getBeforeAnno(key);
            return beforeAnno.status();
        }
        if (LoomEnum.LOCAL_AFTER == loomEnum) {
            After afterAnno = LoomAdviceContainer.getAfterAnno(key);
            return afterAnno.status();
        }
        return false;
    }

    /**
     * 根据类型获取当前的启用状态
     *
     * @param key
     * @param loomEnum
     * @return
     */
    public static boolean checkMethodStatus(String key, LoomEnum loomEnum) {
        // A missing key or a null flag yields false, because Boolean.TRUE.equals tolerates null.
        if (LoomEnum.LOCAL_BEFORE == loomEnum) {
            return Boolean.TRUE.equals(LOCAL_LOOM_BEFORE_STATUS.get(key));
        }
        if (LoomEnum.LOCAL_AFTER == loomEnum) {
            return Boolean.TRUE.equals(LOCAL_LOOM_AFTER_STATUS.get(key));
        }
        if (LoomEnum.REMOTE_BEFORE == loomEnum) {
            return Boolean.TRUE.equals(REMOTE_LOOM_BEFORE_STATUS.get(key));
        }
        if (LoomEnum.REMOTE_AFTER == loomEnum) {
            return Boolean.TRUE.equals(REMOTE_LOOM_AFTER_STATUS.get(key));
        }
        return false;
    }


    /**
     * With a blank current tenant, the hook runs only if it lists no tenants; with a non-blank
     * tenant, an empty list admits everyone and otherwise a case-insensitive match is needed, e.g.
     * tks {"A","b"} with tk "B" gives true, tks {"A"} with tk "" gives false.
     */
    public static boolean checkTkByArr(String[] tks, String tk) {
        if (StrUtil.isBlank(tk)) {
            return tks.length == 0;
        }
        // 租户参数为空,表示所有人都可以执行
        if (tks.length == 0) {
            return true;
        }
        return Arrays.stream(tks).anyMatch(x -> StrUtil.equalsIgnoreCase(x, tk));
    }

    /**
     * 检查钩子租户是否可以执行
     *
     * @param key
     * @param loomEnum
     * @return
     */
    public static boolean checkTanantKey(String key, LoomEnum loomEnum) {
        // The current tenant is read once and shared by both local branches.
        String tenantKey = BaseUtils.getTenantKey();
        if (LoomEnum.LOCAL_BEFORE == loomEnum) {
            Before beforeAnno = LoomAdviceContainer.getBeforeAnno(key);
            return checkTkByArr(beforeAnno.tenantKeys(), tenantKey);
        }
        if (LoomEnum.LOCAL_AFTER == loomEnum) {
            After afterAnno = LoomAdviceContainer.getAfterAnno(key);
            return checkTkByArr(afterAnno.tenantKeys(), tenantKey);
        }
        // Remote types have no tenant list here, so the result is their runtime enabled flag
        // instead of a tenant match.
        if (LoomEnum.REMOTE_BEFORE == loomEnum) {
            return Boolean.TRUE.equals(REMOTE_LOOM_BEFORE_STATUS.get(key));
        }
        if (LoomEnum.REMOTE_AFTER == loomEnum) {
            return Boolean.TRUE.equals(REMOTE_LOOM_AFTER_STATUS.get(key));
        }
        // Any other enum value is allowed by default.
        return true;
    }

    /**
     * 修改状态
     *
     * @param key
     * @param loomEnum
     * @param status
     */
    public static void changeMethodStatus(String key, LoomEnum loomEnum, Boolean status) {
        // The status maps are ConcurrentHashMaps, so a null status throws NullPointerException; an
        // unlisted enum value falls through to default and changes nothing.
        switch (loomEnum) {
            case LOCAL_BEFORE:
                LOCAL_LOOM_BEFORE_STATUS.put(key, status);
                break;
            case LOCAL_AFTER:
                LOCAL_LOOM_AFTER_STATUS.put(key, status);
                break;
            case REMOTE_BEFORE:
                REMOTE_LOOM_BEFORE_STATUS.put(key, status);
                break;
            case REMOTE_AFTER:
                REMOTE_LOOM_AFTER_STATUS.put(key, status);
                break;
            default:
        }
    }

    /**
     * 获取优先级顺序
     *
     * @param key
     * @param loomEnum
     * @return
     */
    public static Integer getOrderNum(String key, LoomEnum loomEnum) {
        // Only local hooks carry an order; remote types get null, so callers must not unbox the
        // result blindly.
        switch (loomEnum) {
            case LOCAL_BEFORE:
            case LOCAL_AFTER:
                return LoomAdviceContainer.getOrderNum(key);
            default:
        }
        return null;
    }

    /**
     * 获取注解描述
     *
     * @param key
     * @param loomEnum
     * @return
     */
    public static String getDescr(String key, LoomEnum loomEnum) {
        // A local key with no annotation gives an empty string, while a remote type gives null.
        switch (loomEnum) {
            case LOCAL_BEFORE:
                Before before = LoomAdviceContainer.getBeforeAnno(key);
                return Objects.nonNull(before) ? before.descr() : "";
            case LOCAL_AFTER:
                After after = LoomAdviceContainer.getAfterAnno(key);
                return Objects.nonNull(after) ? after.descr() : "";
            default:
        }
        return null;
    }

    /**
     * 获取注解租户配置
     *
     * @param key
     * @param loomEnum
     * @return
     */
    public static String getTenantScope(String key, LoomEnum loomEnum) {
        // Tenant keys are comma-joined, e.g. {"t1","t2"} becomes "t1,t2"; no annotation or an
        // empty list, and every remote type, gives "ALL".
        switch (loomEnum) {
            case LOCAL_BEFORE:
                Before before = LoomAdviceContainer.getBeforeAnno(key);
                return (Objects.isNull(before) || before.tenantKeys().length == 0) ? "ALL" : Joiner.on(",").join(before.tenantKeys());
            case LOCAL_AFTER:
                After after = LoomAdviceContainer.getAfterAnno(key);
                return (Objects.isNull(after) || after.tenantKeys().length == 0) ? "ALL" : Joiner.on(",").join(after.tenantKeys());
            default:
        }
        return "ALL";
    }

    /**
     * 如果该方法是钩子方法或被钩子,则添加
     *
     * @param method
     */
    public static void addLocalMethod(Method method) {
        // Converts the method to the same path-with-simple-args key that the String overload and
        // the registries use.
        addLocalMethod(MethodUtil.getPathWithSimpleArgs(method));
    }

    public static void addLocalMethod(String pathWithSimpleArgs) {
        // Lookups try both the exact path and its regex-formatted form, but the hook list is
        // always fetched by the formatted key and stored under the exact path, replacing any
        // earlier list for it.
        String formatKey = PathUtil.formatRegexPath(pathWithSimpleArgs);
        if (LoomAdviceContainer.isPresentPath(pathWithSimpleArgs, LoomAdviceType.BEFORE)
                || LoomAdviceContainer.isPresentPath(formatKey, LoomAdviceType.BEFORE)) {
            List<String> hookList = MethodUtil.getPathWithSimpleArgs(LoomAdviceContainer.getBeforeMethods(formatKey));
            LOCAL_LOOM_BEFORE_METHODS.put(pathWithSimpleArgs, hookList);
            hookList.forEach(x -> {
                // 此处正常来说不会为空
                Before before = LoomAdviceContainer.getBeforeAnno(x);
                if (Objects.nonNull(before)) {
                    // Seeding from the annotation overwrites any flag an earlier
                    // changeMethodStatus call set for the same hook path.
                    LOCAL_LOOM_BEFORE_STATUS.put(x, before.status());
                }
            });
        }
        if (LoomAdviceContainer.isPresentPath(pathWithSimpleArgs, LoomAdviceType.AFTER)
                || LoomAdviceContainer.isPresentPath(formatKey, LoomAdviceType.AFTER)) {
            List<String> hookList = MethodUtil.getPathWithSimpleArgs(LoomAdviceContainer.getAfterMethods(formatKey));
            LOCAL_LOOM_AFTER_METHODS.put(pathWithSimpleArgs, hookList);
            hookList.forEach(x -> {
                // 此处正常来说不会为空
                After after = LoomAdviceContainer.getAfterAnno(x);
                if (Objects.nonNull(after)) {
                    LOCAL_LOOM_AFTER_STATUS.put(x, after.status());
                }
            });
        }
    }


    /**
     * 如果该方法是钩子方法或被钩子,则添加
     *
     * @param method
     */
    public static void addRemoteMethod(Method method) {
        // Unlike the local variant, only the exact path is checked, and no status flags are seeded
        // for remote hooks.
        String pathWithSimpleArgs = MethodUtil.getPathWithSimpleArgs(method);
        if (LoomRemoteAdviceContainer.isPresentPath(pathWithSimpleArgs, LoomAdviceType.BEFORE)) {
            REMOTE_LOOM_BEFORE_METHODS.put(pathWithSimpleArgs, LoomRemoteAdviceContainer.getMethods(pathWithSimpleArgs, LoomAdviceType.BEFORE));
        }
        if (LoomRemoteAdviceContainer.isPresentPath(pathWithSimpleArgs, LoomAdviceType.AFTER)) {
            REMOTE_LOOM_AFTER_METHODS.put(pathWithSimpleArgs, LoomRemoteAdviceContainer.getMethods(pathWithSimpleArgs, LoomAdviceType.AFTER));
        }
    }

    /**
     * 获取所有方法
     *
     * @return
     */
    public static Map<String, Object> getMethods() {
        // A LinkedHashMap keeps "local" ahead of "remote"; the inner maps point at the live
        // registries rather than snapshots.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("local", new HashMap<String, Object>() {{
            put("before", LOCAL_LOOM_BEFORE_METHODS);
            put("after", LOCAL_LOOM_AFTER_METHODS);
        }});
        map.put("remote", new HashMap<String, Object>() {{
            put("before", REMOTE_LOOM_BEFORE_METHODS);
            put("after", REMOTE_LOOM_AFTER_METHODS);
        }});
        return map;
    }

    /**
     * 获取本地Before映射
     *
     * @return
     */
    public static Map<String, List<String>> getLocalBefores() {
        // The live registry is returned, so a caller's changes alter the container's own state.
        return LOCAL_LOOM_BEFORE_METHODS;
    }

    /**
     * 获取本地After映射
     *
     * @return
     */
    public static Map<String, List<String>> getLocalAfters() {
        return LOCAL_LOOM_AFTER_METHODS;
    }

    /**
     * 获取远程Before映射
     *
     * @return
     */
    public static Map<String, List<String>> getRemoteBefores() {
        return REMOTE_LOOM_BEFORE_METHODS;
    }

    /**
     * 获取远程After映射
     *
     * @return
     */
    public static Map<String, List<String>> getRemoteAfters() {
        return REMOTE_LOOM_AFTER_METHODS;
    }


}
