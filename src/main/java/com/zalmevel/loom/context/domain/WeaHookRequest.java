package com.zalmevel.loom.context.domain;

import com.zalmevel.loom.api.enums.WeaHookModuleInfo;
import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

/**
 * 新埋点钩子的请求基类，由触发埋点的模块填充
 */
@Data
@ToString
public abstract class WeaHookRequest implements Serializable {

    /**
     * 触发埋点的模块，其应用名称记为执行日志的serviceName
     */
    private WeaHookModuleInfo appInfo;

}
