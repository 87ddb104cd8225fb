package com.zalmevel.loom.context.enums;

/**
 * Loom 注册信息
 * LOCAL_BEFORE/LOCAL_AFTER/LOCAL_FILTER/LOCAL_INTERCEPTOR/REMOTE_BEFORE/REMOTE_AFTER/REMOTE_FILTER/REMOTE_INTECEPTOR/REG_HOOK
 */
public enum LoomEnum {
    /*** 本地扩展节点系列 ****/
    // 前置方法
    LOCAL_BEFORE,
    // 后置方法
    LOCAL_AFTER,
    // 本地filter
    LOCAL_FILTER,
    // 本地拦截器
    LOCAL_INTERCEPTOR,

    /*** 远程扩展系列 ****/
    // 远程前置方法
    REMOTE_BEFORE,
    // 远程后置方法
    REMOTE_AFTER,
    // 远程filter
    REMOTE_FILTER,
    // 远程拦截器
    REMOTE_INTECEPTOR,

    /*** 私有钩子 ****/
    // 二开钩子
    REG_HOOK,
}
