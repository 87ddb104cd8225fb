/*
 * A LoomListener that receives execution logs for a trace id and adds itself to or removes itself
 * from the shared LogListenerContainer list.
 */
package com.zalmevel.loom.context.listener;

import com.zalmevel.loom.context.common.vo.LoomExecLog;

import java.util.List;

public interface LogListener extends LoomListener{
    /**
     * 执行操作
     */
    public void watch(String traceId, List<LoomExecLog> logs);

    /**
     * 从容器中移除当前监听器
     */
    @Override
    public default void distory() {
        // Removes every entry equal to this one, including duplicates added by repeated register
        // calls.
        LogListenerContainer.listenerList.removeIf(logListener -> logListener.equals(this));
    }

    /**
     * 将当前监听器加入容器
     */
    @Override
    public default LogListener register() {
        LogListenerContainer.listenerList.add(this);
        return this;
    }
}
