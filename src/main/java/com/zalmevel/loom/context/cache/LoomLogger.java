/*
 * Collects timed log entries per invocation into a shared map keyed by a per-thread sign, then
 * hands each invocation's list to registered listeners when it ends. A thread must call an initLog
 * overload before log, getSign or end, since these read ThreadLocal values that only initLog sets.
 * Each entry records the milliseconds since the previous entry or since initLog, and remote
 * invocations shift their order by 100. An entry with order 400 and a configured remote URL also
 * starts a background fetch of remote entries for the same sign.
 */
package com.zalmevel.loom.context.cache;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.loom.context.common.util.MethodUtil;
import com.zalmevel.loom.context.common.vo.LoomExecLog;
import com.zalmevel.loom.context.listener.LogListener;
import com.zalmevel.loom.context.listener.LogListenerContainer;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class LoomLogger {
    private static final ThreadLocal<String> log_sign = new ThreadLocal<>();
    private static final ThreadLocal<Long> currentStamp = new ThreadLocal<>();

    private static final ThreadLocal<Boolean> isRemote = new ThreadLocal<>();
    /**
     * Shared by all threads and keyed by sign; each list is a CopyOnWriteArrayList, which the
     * background fetch appends to while other threads may read it.
     */
    public static Map<String, List<LoomExecLog>> logs =
            new ConcurrentHashMap<>();

    public static void initLog(Method method) {
        // The sign joins MethodUtil's path for the method and a random UUID with '@', so repeated
        // calls of one method get separate lists.
        log_sign.set(MethodUtil.getPathWithSimpleArgs(method) + "@" + UUID.randomUUID());
        currentStamp.set(System.currentTimeMillis());
        isRemote.set(false);
    }

    /**
     * Used when the caller supplies an existing sign, as on the remote side; entries logged under
     * it get their order raised by 100.
     */
    public static void initLog(String sign) {
        LoomLogger.log_sign.set(sign);
        isRemote.set(true);
        currentStamp.set(System.currentTimeMillis());
    }

    public static void log(String message, Integer order) {

        Long start = currentStamp.get();
        if (isRemote.get()) {
            // Example: a remote entry logged with order 5 is stored as 105. The 400 check below
            // uses the shifted value, so a remote call with order 300 also triggers the fetch.
            order = order + 100;
        }
        String sign = log_sign.get();
        // Example: initLog at t=1000 and log at t=1040 record 40 ms; the stamp then resets to 1040
        // for the next entry.
        LoomExecLog loomExecLog = new LoomExecLog(sign, message, (System.currentTimeMillis() - start), order);
        List<LoomExecLog> loomExecLogs = new CopyOnWriteArrayList<>();
        // The first entry for a sign starts a new list; later entries append to the stored list,
        // and put writes it back.
        if (logs.containsKey(sign)) {
            loomExecLogs = logs.get(sign);
        }
        loomExecLogs.add(loomExecLog);
        logs.put(sign, loomExecLogs);
        currentStamp.set(System.currentTimeMillis());
        if (order == 400 && StringUtils.isNotBlank(LoomContext.remoteUrl)) {
            // Runs off-thread with a 2000 ms timeout. Remote entries are appended to this sign's
            // list, while end() has not dropped it, and re-sorted by order. Failures are dropped.
            new Thread(() -> {
                try {
                    JSONObject data = new JSONObject();
                    data.put("sign", sign);
                    String body = HttpRequest.post(LoomContext.remoteUrl + "/loom/getLogs")
                            .timeout(2000)
                            .body(data.toJSONString())
                            .execute().body();
                    if (StringUtils.isNotBlank(body)) {
                        List<LoomExecLog> remoteLogs = JSON.parseArray(body, LoomExecLog.class);
                        List<LoomExecLog> signLogs = LoomLogger.logs.get(sign);
                        signLogs.addAll(remoteLogs);
                        LoomLogger.logs.replace(sign, signLogs);
                        LoomLogger.logs.get(sign).sort(Comparator.comparing(LoomExecLog::getOrder));
                    }
                } catch (Exception e) {
                    //忽略远程日志拉取失败
                }
            }).start();

        }
    }

    /**
     * Returns null on a thread that has not called initLog.
     */
    public static String getSign() {
        return log_sign.get();
    }

    /**
     * Lists are only sorted when at least one listener is registered. The invocation's list is
     * dropped once the listeners have seen it.
     */
    public static void end() {
        for (LogListener logListener : LogListenerContainer.listenerList) {
            logs.get(log_sign.get()).sort(Comparator.comparing(LoomExecLog::getOrder));
            logListener.watch(log_sign.get(), logs.get(log_sign.get()));
        }
        // Removes only the map entry for this thread's sign; the ThreadLocal values stay set until
        // the next initLog.
        logs.remove(log_sign.get());
    }
}
