/*
 * Byte Buddy inlines onEnter and onExit into each enhanced method, and they hand over to before
 * and after. before builds the call's LoomMethodParam and runs the local, remote and seconddev
 * before advice in that order. after runs the matching after advice in the same order and closes
 * the log opened on entry. The param returned by onEnter is what onExit receives, so it is the
 * only state carried across the call.
 */
package com.zalmevel.loom.engine.agent;

import com.zalmevel.loom.context.cache.LoomLogger;
import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.vo.LoomMethodParam;
import com.zalmevel.loom.context.common.vo.factory.LoomMethodParamFactory;

import java.lang.reflect.Method;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * The advice that LoomAgentBoot weaves into each enhanced method: the before advice may change the
 * arguments, the after advice the result.
 */
public class LoomAspect {

    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static LoomMethodParam onEnter(@Advice.Origin Method method, @Advice.This(optional = true) Object proxy,
            @Advice.AllArguments(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object[] args) {
        LoomMethodParam param = before(method, proxy, args);
        // With readOnly false, assigning args writes the arguments left by the before advice back
        // into the enhanced method's parameters.
        args = param.invocationArguments;
        return param;
    }

    /**
     * onThrowable makes this run when the method throws as well, with thrown set and result at its
     * default.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit(@Advice.Enter LoomMethodParam param,
            @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result,
            @Advice.Thrown Throwable thrown) {
        // Assigning result replaces the value the enhanced method returns.
        result = after(param, result, thrown);
    }

    public static LoomMethodParam before(Method method, Object proxy, Object[] args) {
        LoomMethodParam param = LoomMethodParamFactory.getParam(method);
        param.invocationArguments = args;
        param.setProxy(proxy);
        LoomLogger.initLog(method);
        LoomLogger.log("执行方法:" + param.invocationPath, 0);
        MethodUtil.invokeBeforeMethod(param);
        MethodUtil.invokeRemoteBeforeMethod(param);
        MethodUtil.invokeSecondevRemoteBeforeMethod(param);
        return param;
    }

    public static Object after(LoomMethodParam param, Object result, Throwable thrown) {
        // When the enter advice throws, suppress makes it yield null, so param arrives null here
        // and the original result is returned untouched.
        if (param == null) {
            return result;
        }
        LoomLogger.log(" - 原方法执行完毕", 300);
        result = MethodUtil.invokeAfterMethod(result, thrown, param);
        result = MethodUtil.invokeRemoteAfterMethod(result, param, thrown);
        result = MethodUtil.invokeSecondevRemoteAfterMethod(result, thrown, param);
        LoomLogger.log("执行结束:" + param.invocationPath, 400);
        LoomLogger.end();
        return result;
    }
}
