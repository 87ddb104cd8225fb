package com.zalmevel.loom.monitor.entity;

import com.zalmevel.loom.context.enums.LoomEnum;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One entry of the monitor list: an advice, filter, interceptor or reg hook and where it applies.
 */
@Data
@Accessors(chain = true)
public class MonitorEntity {

    /** the advice method, filter or interceptor class */
    private String method;

    /** where it applies: target method path, url pattern or module:event */
    private String joinpoint;

    private LoomEnum type;

    private String descr;

    private Integer orderNum;

    /** whether it runs now */
    private Boolean status;

    /** whether it ran as declared, before any switch through the monitor */
    private Boolean originStatus;

    private String tenantScope;
}
