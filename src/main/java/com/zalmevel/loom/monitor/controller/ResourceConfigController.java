/*
 * Reads and writes Dubbo xml files kept at the root of the class path directory found by
 * getResource(""). dubboConfigList and updateDubboConfig treat files ending in "-dubbo.xml" as
 * parsed entry lists keyed by ref. The two SecDubboConfigXml endpoints move the raw xml of one
 * module's secondev file as Base64. Each write needs the MD5 the caller read earlier, and is
 * refused when the file has changed since. Names that callers pass are checked to resolve directly
 * inside that directory.
 */
package com.zalmevel.loom.monitor.controller;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.common.authority.annotation.WeaPermission;
import com.zalmevel.loom.core.entity.LoomResult;
import com.zalmevel.loom.monitor.util.LoomUtil;
import com.zalmevel.loom.monitor.util.PathUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * resource config controller
 *
 */
@RestController
@RequestMapping("/api/loom/resource/config")
public class ResourceConfigController {

    private static final Logger log = LoggerFactory.getLogger(ResourceConfigController.class);


    /**
     * get dubbo config list
     */
    @GetMapping("/dubboConfigList")
    @WeaPermission(publicPermission = true)
    public LoomResult<Object> getDubboConfigList() {
        try {
            List<Map<String, Object>> res = Lists.newArrayList();
            // The config directory is the class path root of this class's loader; a null lookup or
            // listing ends in the catch below as a failure result.
            String configDir = this.getClass().getClassLoader().getResource("").getPath();
            File dirFile = new File(configDir);
            File[] files = dirFile.listFiles();
            for (File configFile : files) {
                if (configFile.getName().endsWith("-dubbo.xml")) {
                    String read = IoUtil.read(new FileInputStream(configFile), StandardCharsets.UTF_8);
                    Map<String, Object> sub = Maps.newHashMap();
                    sub.put("name", configFile.getName());
                    sub.put("data", LoomUtil.parseDubboRpcConfig(read));
                    // The MD5 given for each file is what updateDubboConfig expects back as md5.
                    sub.put("md5", SecureUtil.md5(configFile));
                    res.add(sub);
                }
            }
            return LoomResult.success(res);
        } catch (Exception e) {
            log.error("error: ", e);
            return LoomResult.fail(e.getMessage());
        }
    }

    /**
     * check file
     */
    private File checkConfigFile(String configName) throws IOException {
        // Answers null unless the joined path names an existing file whose canonical parent is the
        // config directory; for configName "sub/a-dubbo.xml" the parent is "sub", so the answer is
        // null.
        String configDir = this.getClass().getClassLoader().getResource("").getPath();
        String configPath = PathUtil.pathJoin(configDir, configName);
        File file = new File(configPath);
        // only files directly inside the config directory may be addressed
        if (!Objects.equals(file.getCanonicalFile().getParentFile(), new File(configDir).getCanonicalFile())) {
            return null;
        }
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * whether the file lies directly inside the config directory
     */
    private boolean isDirectlyInDir(File file, String configDir) throws IOException {
        // Canonical forms resolve ".", ".." and links before comparing, so "x/../b.xml" counts as
        // directly inside when b.xml lies in the directory itself.
        return Objects.equals(file.getCanonicalFile().getParentFile(), new File(configDir).getCanonicalFile());
    }

    /**
     * update dubbo config
     */
    @PostMapping("/updateDubboConfig")
    @WeaPermission(publicPermission = false)
    public LoomResult<Boolean> updateConfig(@RequestParam String configName, @RequestParam String md5, @RequestParam String configData) {
        try {
            File file = checkConfigFile(configName);
            if (Objects.isNull(file)) {
                return LoomResult.fail("config not exists.");
            }
            // A mismatch means the file changed after the caller read it, and nothing is written.
            String currentMd5 = SecureUtil.md5(file);
            if (!currentMd5.equals(md5)) {
                return LoomResult.fail("config file has changed, please refresh.");
            }
            // deal config data
            JSONArray dataArr = JSONArray.parseArray(configData);
            // configData is a JSON array of objects keyed by their "ref"; a later object with the
            // same ref replaces an earlier one.
            Map<String, JSONObject> dataMap = Maps.newHashMap();
            for (int i = 0; i < dataArr.size(); i++) {
                dataMap.put(dataArr.getJSONObject(i).getString("ref"), dataArr.getJSONObject(i));
            }
            List<Map<String, Object>> configList = LoomUtil.parseDubboRpcConfig(IoUtil.read(new FileInputStream(file), StandardCharsets.UTF_8));

            List<Map<String, Object>> saveList = Lists.newArrayList();
            // The merge keeps the file's order: refs found in both come first, with the caller's
            // values, and file entries missing from configData are dropped. New refs follow, in
            // HashMap order. With file refs a, b, c and data c, a, d, the saved order is a, c, d.
            for (Map<String, Object> mp : configList) {
                String key = StrUtil.toString(mp.get("ref"));
                if (dataMap.containsKey(key)) {
                    saveList.add(dataMap.get(key).toJavaObject(Map.class));
                    dataMap.remove(key);
                }
            }

            for (Map.Entry<String, JSONObject> entry : dataMap.entrySet()) {
                saveList.add(entry.getValue().toJavaObject(Map.class));
            }

            if (log.isInfoEnabled()) {
                log.info("save list => {}", JSON.toJSONString(saveList));
            }

            LoomUtil.writeDubboConfigList(file, saveList);

            return LoomResult.success(true);
        } catch (Exception e) {
            log.error("error: ", e);
            return LoomResult.fail(e.getMessage());
        }
    }

    /**
     * The file name is built from the module: moduleName "order" gives
     * "applicationContext-order-secondev-dubbo.xml".
     */
    @GetMapping("/getSecDubboConfigXml")
    @WeaPermission(publicPermission = true)
    public LoomResult<Object> getSecDubboConfigXml(@RequestParam String moduleName) {
        try {
            if (StrUtil.isBlank(moduleName)) {
                return LoomResult.fail("moduleName is empty");
            }
            String configPath = this.getClass().getClassLoader().getResource("").getPath();

            Map<String, Object> res = Maps.newHashMap();
            // The name of the configuration xml of the module
            File configFile = new File(new File(configPath), "applicationContext-" + moduleName + "-secondev-dubbo.xml");
            // The check passes only when the resolved file sits in the directory itself; a
            // moduleName such as "a/b" puts it in a subdirectory and is refused.
            if (!isDirectlyInDir(configFile, configPath)) {
                return LoomResult.fail("moduleName is invalid");
            }
            if (!configFile.exists()) {
                log.info("module [{}] secondev config file does not exist, start init path: {}.", moduleName, configFile.getPath());
                LoomUtil.writeInitDubboConfigFile(configFile);
            }
            // md5 and content both come from the file as it is now, whether just created or not,
            // and content is the whole file in Base64.
            res.put("md5", SecureUtil.md5(configFile));
            res.put("content", Base64.encode(configFile));
            return LoomResult.success(res);
        } catch (Exception e) {
            log.error("error: ", e);
            return LoomResult.fail(e.getMessage());
        }
    }


    @PostMapping("/updateSecDubboConfigXml")
    @WeaPermission(publicPermission = false)
    public LoomResult<Boolean> updateSecDubboConfigXml(@RequestParam String content, @RequestParam String moduleName, @RequestParam String md5) {
        try {
            if (StrUtil.isBlank(moduleName)) {
                return LoomResult.fail("moduleName is empty");
            }
            String configPath = this.getClass().getClassLoader().getResource("").getPath();
            File configFile = new File(new File(configPath), "applicationContext-" + moduleName + "-secondev-dubbo.xml");
            if (!isDirectlyInDir(configFile, configPath)) {
                return LoomResult.fail("moduleName is invalid");
            }
            // Unlike the read endpoint, this one never creates the file; a missing file is
            // reported as a failure.
            if (!configFile.exists()) {
                return LoomResult.fail("module [" + moduleName + "] secondev config does not exist, please initialize first.");
            } else {
                // check file
                String currentMd5 = SecureUtil.md5(configFile);
                if (!currentMd5.equals(md5)) {
                    // Code 10010 marks a changed file, and data carries its current md5 and
                    // content.
                    LoomResult result = LoomResult.fail("config file has changed, please refresh.");
                    result.setCode(10010);
                    Map<String, Object> res = Maps.newHashMap();
                    res.put("md5", currentMd5);
                    res.put("content", Base64.encode(configFile));
                    result.setData(res);
                    return result;
                }
            }

            // content is Base64-decoded as UTF-8 text, then written as UTF-8 bytes;
            // newOutputStream truncates the file, so the whole old content is replaced.
            try (OutputStream out = Files.newOutputStream(configFile.toPath())) {
                IoUtil.copy(new ByteArrayInputStream(Base64.decodeStr(content).getBytes(StandardCharsets.UTF_8)), out);
            }
            return LoomResult.success(true);
        } catch (Exception e) {
            log.error("error: ", e);
            return LoomResult.fail(e.getMessage());
        }
    }


}
