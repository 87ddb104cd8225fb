/*
 * Declares five monitor type constants with no fields or behavior.
 */
package com.zalmevel.loom.monitor.enums;

public enum LoomMonitorTypeEnum {
    LOOM_HOOK, REG_HOOK, LOOM_INTERCEPTOR, LOOM_FILTER, ESB_ACTION
}
