/*
 * Collects fingerprints of custom extension jars in the directory that holds this class's jar,
 * then of matching Dubbo XML files in a "classes" directory beside that directory. Each match
 * becomes an inner map with its MD5 hex digest, last-modified time and byte length. Each inner map
 * is stored in one result map under the bare file name. When the jar location is missing or is not
 * a directory, nothing is scanned and the map comes back empty.
 */
package com.zalmevel.loom.monitor.service.impl;

import cn.hutool.crypto.digest.DigestUtil;

import com.zalmevel.loom.core.util.LoomJarUtil;
import com.zalmevel.loom.monitor.service.LoomModeHookService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class LoomModeHookServiceImpl implements LoomModeHookService {

    @Override
    public Map<String, Map<String, Object>> getSecondDevHookJarInfo() {
        Map<String, Map<String, Object>> result = new HashMap<>();
        // 获取目前jar的文件夹
        File jarPathFile = LoomJarUtil.getJarParentFileByClazz(LoomModeHookServiceImpl.class);

        // Both scans depend on this check, so a null or plain-file location skips all file access.
        if (jarPathFile != null && jarPathFile.isDirectory()) {

            // 获取文件夹下的jar包
            File[] files = jarPathFile.listFiles(file -> {
                // 不是 文件夹 并 以 "_" 开头或者以 "secondev" / "seconddev" 开头的 .jar 包
                return !file.isDirectory() &&
                        file.getName().matches("_[a-zA-Z0-9._-]+.jar|secondev[a-zA-Z0-9._-]+.jar|seconddev[a-zA-Z0-9._-]+.jar");
            });

            // The whole name must fit one of the three patterns, so "seconddev-api.jar" counts but
            // "my_tool.jar" does not. A null listing skips only the jar pass, not the XML pass.
            if (files != null) {
                // 遍历获取jar包信息
                for (File file : files) {
                    // 文件名
                    String name = file.getName();
                    // 更新时间
                    long lastModified = file.lastModified();
                    // 获取jar包MD5
                    String jarMd5 = DigestUtil.md5Hex(file);

                    Map<String, Object> jarInfo = new HashMap<>();
                    // The digest is computed over the file's whole contents, and lastModified and
                    // length are stored as boxed Long values.
                    jarInfo.put("MD5", jarMd5);
                    jarInfo.put("lastModified", lastModified);
                    jarInfo.put("length", file.length());

                    result.put(name, jarInfo);
                }
            }

            // 获取二开spring扩展的dubbo
            File parentFile = jarPathFile.getParentFile();
            if (parentFile.isDirectory()) {
                File[] parentList = parentFile.listFiles(file -> {
                    return file.isDirectory() && file.getName().equals("classes");
                });
                if (parentList != null) {
                    for (File file : parentList) {
                        // Only names like "applicationContext-order-secondev-dubbo.xml" match,
                        // with a fixed prefix and suffix around one variable middle segment.
                        File[] xmlFiles = file.listFiles(f -> f.getName().matches("applicationContext-[a-zA-Z0-9._-]+-secondev-dubbo.xml"));
                        if (xmlFiles != null) {
                            for (File xmlFile : xmlFiles) {
                                // 更新时间
                                long lastModified = xmlFile.lastModified();
                                // 获取xml的MD5
                                String xmlMd5 = DigestUtil.md5Hex(xmlFile);
                                Map<String, Object> fileInfo = new HashMap<>();
                                fileInfo.put("MD5", xmlMd5);
                                fileInfo.put("lastModified", lastModified);
                                fileInfo.put("length", xmlFile.length());
                                result.put(xmlFile.getName(), fileInfo);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
