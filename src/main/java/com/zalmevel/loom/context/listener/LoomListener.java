/*
 * Contract for listeners that join a container with register and leave it with distory.
 */
package com.zalmevel.loom.context.listener;

public interface LoomListener {
    /**
     * 销毁
     */
    public void distory();

    /**
     * 注册监听器
     */
    public LoomListener register();
}
