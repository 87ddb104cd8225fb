/*
 * Declares one call that returns nested string-keyed maps describing hook jar files.
 */
package com.zalmevel.loom.monitor.service;

import java.util.Map;

public interface LoomModeHookService {


    /**
     * 获取loom二开jar数据
     */
    Map<String, Map<String, Object>> getSecondDevHookJarInfo();

}
