/*
 * Returns the running JVM's launch arguments, environment variables and system properties together
 * as one success result.
 */
package com.zalmevel.loom.monitor.controller;

import com.google.common.collect.Maps;
import com.zalmevel.loom.core.entity.LoomResult;
import com.zalmevel.loom.core.util.EnvUtil;
import com.zalmevel.loom.core.util.JvmUtil;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 环境信息查看
 *
 */
@RestController
@RequestMapping("/api/loom/monitor/env")
public class EnvController {

    /**
     * 获取所有的配置读取情况
     */
    @GetMapping("/allConfigValues")
    public LoomResult<Map<String, Object>> allConfigValues() {
        // Each key is filled by one JvmUtil or EnvUtil call in turn, and no exception is caught
        // here.
        Map<String, Object> res = Maps.newHashMap();
        res.put("jvmArgs", JvmUtil.getPrameters());
        res.put("env", EnvUtil.getSysEnvList());
        res.put("systemProps", EnvUtil.getSysPropList());
        return LoomResult.success(res);
    }

}
