package com.zalmevel.loom.context.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ZipUtil;

import com.zalmevel.loom.api.annotation.After;
import com.zalmevel.loom.api.annotation.Before;
import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.api.annotation.RegHookExec;
import com.zalmevel.loom.context.annotation.WeaHookExec;
import com.zalmevel.loom.context.annotation.WeaHookReg;
import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.vo.LoomMethodParam;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.container.LoomMetricContainer;
import com.zalmevel.loom.context.enums.LoomEnum;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * What the hook runs share: the service name, the encoding of queued payloads, the hook switches.
 */
@Component
public class LoomHookUtil {

    public static String applicationName;

    @Value("${spring.application.name}")
    public void setApplicationName(String applicationName) {
        LoomHookUtil.applicationName = applicationName;
    }

    /**
     * gzip of the UTF-8 bytes, then Base64, as LoomHookLogUtil encodes a logStr.
     */
    public String encodeStr(String str) {
        return Base64.encode(ZipUtil.gzip(str, "UTF-8"));
    }

    /**
     * @RegHookExec as the @RegHook of the same values (the two annotations share their attributes).
     */
    public static RegHook transRegHook(RegHookExec regHookExec) {
        return AnnotationUtils.synthesizeAnnotation(AnnotationUtils.getAnnotationAttributes(regHookExec), RegHook.class, null);
    }

    /**
     * @WeaHookExec as the @WeaHookReg of the same values (the two annotations share their attributes).
     */
    public static WeaHookReg transWeaHookReg(WeaHookExec weaHookExec) {
        return AnnotationUtils.synthesizeAnnotation(AnnotationUtils.getAnnotationAttributes(weaHookExec), WeaHookReg.class, null);
    }

    /**
     * A local advice runs while its switch (the monitor's updateStatus) is on; advice named by the
     * remote configuration has no local switch.
     */
    public boolean checkModeHookStatus(Method method, String hookPath, String serviceName, String hookType) {
        boolean before = LoomConstant.LOOM_BEFORE.equals(hookType);
        if ((before ? method.getAnnotation(Before.class) : method.getAnnotation(After.class)) == null) {
            return true;
        }
        return LoomMetricContainer.checkMethodStatus(MethodUtil.getPathWithSimpleArgs(method),
                before ? LoomEnum.LOCAL_BEFORE : LoomEnum.LOCAL_AFTER);
    }

    /**
     * True when the current tenant is outside the advice's tenantKeys; "all_teams" covers every
     * tenant.
     */
    public boolean checkExecTenantKey(Method method, String hookType) {
        String[] tenantKeys = tenantKeys(method, hookType);
        if (tenantKeys == null || Arrays.asList(tenantKeys).contains(LoomConstant.ALL_TEAMS)) {
            return false;
        }
        String tenantKey = BaseUtils.getTenantKey();
        return Arrays.stream(tenantKeys).noneMatch(x -> x.equalsIgnoreCase(tenantKey));
    }

    private String[] tenantKeys(Method method, String hookType) {
        if (LoomConstant.LOOM_BEFORE.equals(hookType)) {
            Before before = method.getAnnotation(Before.class);
            return before == null ? null : before.tenantKeys();
        }
        After after = method.getAnnotation(After.class);
        return after == null ? null : after.tenantKeys();
    }

    public boolean getHookEnableLog(Method method, String hookType) {
        if (LoomConstant.LOOM_BEFORE.equals(hookType)) {
            Before before = method.getAnnotation(Before.class);
            return before != null && before.enableLog();
        }
        After after = method.getAnnotation(After.class);
        return after != null && after.enableLog();
    }

    /**
     * Runs the seconddev methods that the remote configuration names for this call.
     */
    public LoomMethodParam invokeBeforeMethod(LoomMethodParam loomMethodParam) {
        loomMethodParam.serviceName = applicationName;
        return MethodUtil.invokeBeforeMethod(loomMethodParam, true);
    }

    public Object invokeAfterMethod(Object result, Throwable exception, LoomMethodParam loomMethodParam) {
        loomMethodParam.serviceName = applicationName;
        return MethodUtil.invokeAfterMethod(result, exception, loomMethodParam, true);
    }
}
