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
import com.zalmevel.loom.core.util.BaseUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Static registries of hook paths per local/remote and before/after, plus an on/off flag per hook
 * path. The method maps are plain HashMaps; the status maps are concurrent maps.
 */
@Component
public class LoomMetricContainer {

    // LOOM本地注册方法容器-before
    private static final Map<String, List<String>> LOCAL_LOOM_BEFORE_METHODS = new HashMap();
    // LOOM本地注册方法容器-after
    private static final Map<String, List<String>> LOCAL_LOOM_AFTER_METHODS = new HashMap();
    // LOOM远程注册方法容器-before
    private static final Map<String, List<String>> REMOTE_LOOM_BEFORE_METHODS = new HashMap();
    // LOOM远程注册方法容器-after
    private static final Map<String, List<String>> REMOTE_LOOM_AFTER_METHODS = new HashMap();

    // LOOM本地拦截状态
    private static final Map<String, Boolean> LOCAL_LOOM_BEFORE_STATUS = Maps.newConcurrentMap();

    // LOOM本地拦截状态
    private static final Map<String, Boolean> LOCAL_LOOM_AFTER_STATUS = Maps.newConcurrentMap();

    // LOOM远程拦截状态
    private static final Map<String, Boolean> REMOTE_LOOM_BEFORE_STATUS = Maps.newConcurrentMap();

    // LOOM远程拦截状态
    private static final Map<String, Boolean> REMOTE_LOOM_AFTER_STATUS = Maps.newConcurrentMap();

    /**
     * 获取注解里定义的默认状态
     * @param key    xxx.xxx.xxx.xxx
     * @param loomEnum
     * @return
     */
    public static boolean getOriginStatus(String key, LoomEnum loomEnum) {
        // Only local kinds carry an annotation default. Both remote kinds and any other value
        // return false.
        if (LoomEnum.LOCAL_BEFORE == loomEnum) {
            Before beforeAnno = LoomAdviceContainer.getBeforeAnno(key);
            return beforeAnno.status();
        } else if (LoomEnum.LOCAL_AFTER == loomEnum) {
            After afterAnno = LoomAdviceContainer.getAfterAnno(key);
            return afterAnno.status();
        }
        return false;
    }

    /**
     * 判别是否开启拦截
     * @param key  xxx.xxx.xxx.xxx
     * @param loomEnum
     * @return
     */
    public static boolean checkMethodStatus(String key, LoomEnum loomEnum) {
        // A key that was never registered counts as switched off, because a missing entry is not
        // TRUE.
        if (LoomEnum.LOCAL_BEFORE == loomEnum) {
            return Boolean.TRUE.equals(LOCAL_LOOM_BEFORE_STATUS.get(key));
        } else if (LoomEnum.LOCAL_AFTER == loomEnum) {
            return Boolean.TRUE.equals(LOCAL_LOOM_AFTER_STATUS.get(key));
        } else if (LoomEnum.REMOTE_BEFORE == loomEnum) {
            return Boolean.TRUE.equals(REMOTE_LOOM_BEFORE_STATUS.get(key));
        } else if (LoomEnum.REMOTE_AFTER == loomEnum) {
            return Boolean.TRUE.equals(REMOTE_LOOM_AFTER_STATUS.get(key));
        }
        return false;
    }

    /**
     * 是否为当前租户
     * @param tks
     * @param tk
     * @return
     */
    public static boolean checkTkByArr(String[] tks, String tk) {
        // A blank tenant matches only hooks that list no tenant keys. An empty key list means
        // every tenant. Matching ignores case, so {"T1"} with "t1" is true, and {"T1"} with "" is
        // false.
        if (StrUtil.isBlank(tk)) {
            return tks.length == 0;
        }
        if (tks.length == 0) {
            // 没设置就是全部
            return true;
        }
        return Arrays.stream(tks).anyMatch(x -> StrUtil.equalsIgnoreCase(x, tk));
    }

    /**
     * 该拦截是否在该空间(租户)适用
     */
    public static boolean checkTanantKey(String key, LoomEnum loomEnum) {
        String tenantKey = BaseUtils.getTenantKey();
        // Local hooks are filtered by the tenant keys on their annotation, checked against the
        // current tenant.
        if (LoomEnum.LOCAL_BEFORE == loomEnum) {
            Before beforeAnno = LoomAdviceContainer.getBeforeAnno(key);
            return checkTkByArr(beforeAnno.tenantKeys(), tenantKey);
        } else if (LoomEnum.LOCAL_AFTER == loomEnum) {
            After afterAnno = LoomAdviceContainer.getAfterAnno(key);
            return checkTkByArr(afterAnno.tenantKeys(), tenantKey);
        } else if (LoomEnum.REMOTE_BEFORE == loomEnum) {
            return Boolean.TRUE.equals(REMOTE_LOOM_BEFORE_STATUS.get(key));
        } else if (LoomEnum.REMOTE_AFTER == loomEnum) {
            return Boolean.TRUE.equals(REMOTE_LOOM_AFTER_STATUS.get(key));
        }
        return true;
    }

    /**
     * 设置方法状态
     * @param key xxx.xxx.xxx.xxx
     * @param loomEnum
     * @param status
     */
    public static void changeMethodStatus(String key, LoomEnum loomEnum, Boolean status) {
        // Status must not be null, since concurrent maps reject null values. Kinds other than the
        // four listed are ignored.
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
     * 获取排序号
     * @param key xxx.xxx.xxx.xxx
     * @param loomEnum
     * @return
     */
    public static Integer getOrderNum(String key, LoomEnum loomEnum) {
        // Remote hooks have no order number, so callers must handle null.
        switch (loomEnum) {
            case LOCAL_BEFORE:
            case LOCAL_AFTER:
                return LoomAdviceContainer.getOrderNum(key);
            default:
                return null;
        }
    }

    /**
     * A local hook without an annotation gives an empty string, while remote kinds give null.
     */
    public static String getDescr(String key, LoomEnum loomEnum) {
        switch (loomEnum) {
            case LOCAL_BEFORE:
                Before before = LoomAdviceContainer.getBeforeAnno(key);
                return Objects.nonNull(before) ? before.descr() : "";
            case LOCAL_AFTER:
                After after = LoomAdviceContainer.getAfterAnno(key);
                return Objects.nonNull(after) ? after.descr() : "";
            default:
                return null;
        }
    }

    /**
     * Returns "ALL" when there is no annotation, no tenant keys, or a remote kind. Otherwise it
     * joins the keys, so {"a","b"} gives "a,b".
     */
    public static String getTenantScope(String key, LoomEnum loomEnum) {
        switch (loomEnum) {
            case LOCAL_BEFORE:
                Before before = LoomAdviceContainer.getBeforeAnno(key);
                return (Objects.isNull(before) || before.tenantKeys().length == 0) ? "ALL" :
                        Joiner.on(",").join(before.tenantKeys());
            case LOCAL_AFTER:
                After after = LoomAdviceContainer.getAfterAnno(key);
                return (Objects.isNull(after) || after.tenantKeys().length == 0) ? "ALL" :
                        Joiner.on(",").join(after.tenantKeys());
            default:
                return "ALL";
        }
    }

    public static void addLocalMethod(Method method) {
        String pathWithSimpleArgs = MethodUtil.getPathWithSimpleArgs(method);
        addLocalMethod(pathWithSimpleArgs);
    }

    public static void addLocalMethod(String pathWithSimpleArgs) {
        // Presence is checked under both the raw and the regex-formatted path. The hook list
        // always comes from the formatted key but is stored under the raw path.
        String formatKey = PathUtil.formatRegexPath(pathWithSimpleArgs);
        if (LoomAdviceContainer.isPresentPath(pathWithSimpleArgs, LoomAdviceType.BEFORE) || LoomAdviceContainer.isPresentPath(formatKey, LoomAdviceType.BEFORE)) {
            List<String> hookList = MethodUtil.getPathWithSimpleArgs(LoomAdviceContainer.getBeforeMethods(formatKey));
            // Registering a path again replaces its list and resets each hook's status to the
            // annotation default. Any change made earlier through changeMethodStatus is lost.
            LOCAL_LOOM_BEFORE_METHODS.put(pathWithSimpleArgs, hookList);
            // 加入到容器中
            hookList.forEach(x -> {
                Before before = LoomAdviceContainer.getBeforeAnno(x);
                // A hook without an annotation gets no status entry, so checkMethodStatus reports
                // it as off.
                if(Objects.nonNull(before)){
                    LOCAL_LOOM_BEFORE_STATUS.put(x, before.status());
                }
            });
        }
        if (LoomAdviceContainer.isPresentPath(pathWithSimpleArgs, LoomAdviceType.AFTER) || LoomAdviceContainer.isPresentPath(formatKey, LoomAdviceType.AFTER)) {
            List<String> hookList = MethodUtil.getPathWithSimpleArgs(LoomAdviceContainer.getAfterMethods(formatKey));
            LOCAL_LOOM_AFTER_METHODS.put(pathWithSimpleArgs, hookList);
            // 加入到容器中
            hookList.forEach(x -> {
                After after = LoomAdviceContainer.getAfterAnno(x);
                if (Objects.nonNull(after)) {
                    LOCAL_LOOM_AFTER_STATUS.put(x, after.status());
                }
            });
        }
    }

    public static void addRemoteMethod(Method method) {
        // Remote entries are keyed by the formatted path only, unlike local ones.
        String pathWithSimpleArgs = PathUtil.formatRegexPath(MethodUtil.getPathWithSimpleArgs(method));
        if (LoomRemoteAdviceContainer.isPresentPath(pathWithSimpleArgs, LoomAdviceType.BEFORE)) {
            REMOTE_LOOM_BEFORE_METHODS.put(pathWithSimpleArgs, LoomRemoteAdviceContainer.getMethods(pathWithSimpleArgs, LoomAdviceType.BEFORE));
        }
        if (LoomRemoteAdviceContainer.isPresentPath(pathWithSimpleArgs, LoomAdviceType.AFTER)) {
            REMOTE_LOOM_AFTER_METHODS.put(pathWithSimpleArgs, LoomRemoteAdviceContainer.getMethods(pathWithSimpleArgs, LoomAdviceType.AFTER));
        }
    }

    /**
     * The nested maps are the live registries, not copies. LinkedHashMap keeps "local" ahead of
     * "remote".
     */
    public static Map<String, Object> getMethods() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("local", new HashMap<String, Object>() {
            {
                put("before", LOCAL_LOOM_BEFORE_METHODS);
                put("after", LOCAL_LOOM_AFTER_METHODS);
            }
        });
        map.put("remote", new HashMap<String, Object>() {
            {
                put("before", REMOTE_LOOM_BEFORE_METHODS);
                put("after", REMOTE_LOOM_AFTER_METHODS);
            }
        });
        return map;
    }

    /**
     * Returns the live registry, so changes made by the caller change the container.
     */
    public static Map<String, List<String>> getLocalBefores() {
        return LOCAL_LOOM_BEFORE_METHODS;
    }

    public static Map<String, List<String>> getLocalAfters() {
        return LOCAL_LOOM_AFTER_METHODS;
    }

    public static Map<String, List<String>> getRemoteBefores() {
        return REMOTE_LOOM_BEFORE_METHODS;
    }

    public static Map<String, List<String>> getRemoteAfters() {
        return REMOTE_LOOM_AFTER_METHODS;
    }
}
