/*
 * Answers health probes on four path forms, with or without a service name segment under /api or
 * /papi. The reply carries heap figures in megabytes, the live thread count, the file name of the
 * jar holding this class, the path's service name and the current LoomConfig as a map.
 */
package com.zalmevel.loom.monitor.controller;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Maps;
import com.zalmevel.loom.core.config.LoomConfig;
import com.zalmevel.loom.core.entity.LoomResult;
import com.zalmevel.loom.monitor.util.LoomUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 提供健康探测地址
 */
@RestController
@RequestMapping({"/papi/{serviceName}/loom/monitor/health", "/papi/loom/monitor/health", "/api/{serviceName}/loom/monitor/health", "/api/loom/monitor/health"})
public class HealthController {


    @Autowired
    private LoomConfig loomConfig;


    // Without a method attribute any HTTP method is accepted; serviceName is null on the two paths
    // that lack that segment.
    @RequestMapping
    public LoomResult<Object> index(@PathVariable(value = "serviceName", required = false)String serviceName) {

        Map<String, Object> result = Maps.newHashMap();
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory()/(1024 * 1024);
        long totalMemory = runtime.totalMemory()/(1024 * 1024);
        long freeMemory = runtime.freeMemory()/(1024 * 1024);
        // Counts never-allocated heap plus free allocated heap against max, in whole percent; for
        // example max 1024, total 512, free 128 gives 100*640/1024 = 62.
        long memoryFreeRate = (100* (maxMemory - totalMemory + freeMemory)/maxMemory);

        result.put("maxMemory", maxMemory + "M");
        result.put("totalMemory", totalMemory + "M");
        result.put("freeMemory", freeMemory + "M");
        result.put("memoryFreeRate", memoryFreeRate + "");

        //线程信息
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        int threadCount = threadBean.getThreadCount();
        result.put("threadCount", threadCount + "");
        Map<String, Object> clsInfo = LoomUtil.getClsInfo(HealthController.class);
        String jarPath = (String)clsInfo.get("path");
        // Only the file name is kept, so "/opt/app/lib/loom.jar" gives "loom.jar"; a blank path is
        // reported as is.
        if(StrUtil.isNotBlank(jarPath)){
            File file = new File(jarPath);
            jarPath = file.getName();
        }
        result.put("loomJar", jarPath);
        result.put("serivceName", serviceName);
        result.put("loomConfig", loomConfig.toMap());


        return LoomResult.success(result);
    }
}
