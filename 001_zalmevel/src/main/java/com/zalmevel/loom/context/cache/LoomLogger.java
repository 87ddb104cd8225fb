package com.zalmevel.loom.context.cache;

import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.vo.LoomExecLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 上下文参数/日志记录
 */
public class LoomLogger {

    private static final ThreadLocal<String> log_sign = new ThreadLocal<>();// 由log前缀+uuid构成
    private static final ThreadLocal<Long> currentStamp = new ThreadLocal<>();//开始执行的时间
    private static final ThreadLocal<Boolean> isRemote = new ThreadLocal<>();//是否是远程hook
    public static Map<String , List<LoomExecLog>> logs = new HashMap<>();

    /**
     * 本地hook日志初始化，sign由方法路径+uuid构成
     */
    public static void initLog(Method method){
        // The sign is the method path with simple args, then '@' and a random UUID, so each local
        // call gets a distinct sign.
        log_sign.set(MethodUtil.getPathWithSimpleArgs(method)+"@"+ UUID.randomUUID());
        currentStamp.set(System.currentTimeMillis());
        isRemote.set(false);
    }

    /**
     * 远程日志初始化
     */
    public static void initLog(String sign){
        // Remote calls reuse the caller's sign instead of generating one.
        log_sign.set(sign);
        isRemote.set(true);
        currentStamp.set(System.currentTimeMillis());
    }

    public static void log(String message, Integer order){


    }

    /**
     * Returns null on a thread where initLog has not run.
     */
    public static String getSign(){
        return log_sign.get();
    }

    public static void end(){

    }

}
