/*
 * Exposes endpoints that load jars at runtime from the configured external dev lib directory and
 * list what is loaded. loadJar turns a name into a file inside that directory and rejects any file
 * whose canonical path escapes it. It then hands the file to EcodeJarLoadHandler and reports its
 * classes, md5 and timing. loadedJarList joins the handler's class-loader map and jar-flag map by
 * their shared key. reload delegates a full rescan to DevLibDirScannerListener.
 */
package com.zalmevel.loom.monitor.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.common.authority.annotation.WeaPermission;
import com.zalmevel.loom.context.listener.DevLibDirScannerListener;
import com.zalmevel.loom.core.config.LoomConfig;
import com.zalmevel.loom.core.dynamic.classloader.EcodeDevDynamicClassLoader;
import com.zalmevel.loom.core.dynamic.handler.EcodeJarLoadHandler;
import com.zalmevel.loom.core.entity.LoomResult;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 动态加载能力接口
 */

@RestController
@RequestMapping("/api/loom/monitor/dynamic")
public class DynamicController {

    private static final Logger log = LoggerFactory.getLogger(DynamicController.class);


    @Autowired
    private LoomConfig loomConfig;

    @Autowired
    private EcodeJarLoadHandler ecodeJarLoadHandler;

    @Autowired
    private DevLibDirScannerListener devLibDirScannerListener;

    /**
     * 从外置目录动态加载jar
     * 
     * @param jarName jar文件名
     */
    @GetMapping("/loadJar")
    @WeaPermission(publicPermission = true)
    public LoomResult<Map<String, Object>> loadJar(String jarName) throws Exception {
        Map<String, Object> res = Maps.newHashMap();
        if (StrUtil.isBlank(jarName)) {
            return LoomResult.fail("jarName parameter is empty");
        }
        // jarName is appended as given, so it may hold "../" segments or subfolders until the
        // canonical check below.
        File jarFile = new File(loomConfig.getDevLibDir() + "/" + jarName);
        // 只允许加载外置目录内的jar
        String devLibDirPath = new File(String.valueOf(loomConfig.getDevLibDir())).getCanonicalPath();
        // The trailing separator also rejects a sibling directory sharing the prefix; with dev lib
        // "/data/devlib", both "../x.jar" and a path under "/data/devlib2" fail.
        if (!jarFile.getCanonicalPath().startsWith(devLibDirPath + File.separator)) {
            return LoomResult.fail("jar path is not allowed");
        }
        if (!jarFile.exists()) {
            return LoomResult.fail("jar is not exists");
        }
        if (!jarFile.isFile()) {
            return LoomResult.fail("jar is not file");
        }

        long start = System.currentTimeMillis();
        Map<String, Object> cls = ecodeJarLoadHandler.loadJar(jarFile.toPath());
        res.put("classList", cls);
        res.put("md5", DigestUtil.md5Hex(jarFile));
        res.put("path", jarFile.getCanonicalPath());
        
        // The cost covers loading, md5 hashing of the file and path resolution, because start is
        // taken before all three.
        res.put("cost", System.currentTimeMillis() - start);
        return LoomResult.success(res);
    }

    /**
     * 已加载的jar列表
     */
    @GetMapping("/loadedJarList")
    @WeaPermission(publicPermission = true)
    public LoomResult<List<Map<String, Object>>> loadedJarList() {
        // Both maps are keyed by jar flag; a flag missing from the flag map gives a null jarPath.
        Map<String, EcodeDevDynamicClassLoader> classloaderMap = ecodeJarLoadHandler.getClassloaderMap();
        Map<String, String> jarFlags = ecodeJarLoadHandler.getJarFlagMap();
        List<Map<String, Object>> res = Lists.newArrayList();
        for (Map.Entry<String, EcodeDevDynamicClassLoader> entry : classloaderMap.entrySet()) {
            Map<String, Object> map = Maps.newHashMap();
            map.put("jarFlag", entry.getKey());
            map.put("jarPath", jarFlags.get(entry.getKey()));
            map.put("list", entry.getValue().getClsMap());
            res.add(map);
        }
        return LoomResult.success(res);
    }

    @GetMapping("/reload")
    @WeaPermission(publicPermission = true)
    public LoomResult<Map<String, Object>> reload(){
        // Returns whatever summary map the scanner builds after rescanning the dev lib directory.
        Map<String, Object> res = devLibDirScannerListener.scannerAllJar();
        return LoomResult.success(res);
    }
}
