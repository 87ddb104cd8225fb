/*
 * Accepts an uploaded jar over HTTP, has a remote ecode service confirm the caller's deploy token,
 * then passes the bytes to LoomUtil.deployJar and reports the path it wrote. If anything fails
 * once the name and target directory are set, it finds the lib directory of the running loom jar
 * through calcPath. There, a same-named jar that is empty or has an unreadable manifest is moved
 * aside. clearEmptyJar runs the same empty-or-broken check over every file of a directory, but
 * only after checkLibPath finds a loom*.jar there. Suspect files are moved into per-call uuid
 * folders under the temp directory, not deleted, so they can be put back.
 */
package com.zalmevel.loom.monitor.controller;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.common.authority.annotation.WeaPermission;
import com.zalmevel.loom.core.config.LoomConfig;
import com.zalmevel.loom.monitor.util.LoomUtil;
import com.zalmevel.loom.monitor.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 部署方式
 */
@RestController
@RequestMapping(value = "/loom/deploy")
public class DeployController {

    private static final Logger log = LoggerFactory.getLogger(DeployController.class);

    /**
     * Supplies the external dev lib directory that replaces deploypath when isDynamic is "y".
     */
    @Autowired
    private LoomConfig loomConfig;

    /**
     * The ecode server that checks deploy tokens; a caller's header does not choose it.
     */
    @Value("${loom.ecode.service-url:}")
    private String ecodeServiceUrl;

    /**
     * 部署二开包
     * @param path 部署路径
     * @param file 二开包
     */
    @PostMapping(value = "/jar")
    @WeaPermission(publicPermission = true)
    public Map<String, Object> deployJar(HttpServletRequest request, @RequestParam("path") String path, @RequestParam(value = "deploypath", defaultValue = "") String deploypath, @RequestParam(value = "isDynamic", defaultValue = "n") String isDynamic, @RequestParam("file") MultipartFile file) throws IOException {
        // Replies are plain maps of code, msg and data: 200 means deployed, 1002 a blank token
        // header or service url, 1003 a token the ecode service rejected, and 500 any exception.
        Map<String, Object> res = Maps.newHashMap();
        // 用来做文件检查
        String firstpath = "";
        // Both names stay blank until just before LoomUtil.deployJar runs, so the catch block only
        // looks for a file to clean up when the failure came at or after that step.
        String deployFilename = "";
        try {
            if(Objects.isNull(file) || file.isEmpty()){
                throw new RuntimeException("jar文件为空");
            }

            String loom_deploy_token = request.getHeader("loom_deploy_token");

            log.info("loom_deploy_token present => {}, ecode_service_url => {}", StrUtil.isNotBlank(loom_deploy_token), ecodeServiceUrl);

            if(StrUtil.isBlank(loom_deploy_token) || StrUtil.isBlank(ecodeServiceUrl)){
                res.put("code", 1002);
                res.put("msg", "header loom_deploy_token miss");
                Map<String, Object> data = Maps.newHashMap();
                data.put("loom_deploy_token", StrUtil.toString(loom_deploy_token));
                data.put("ecode_service_url", StrUtil.toString(ecodeServiceUrl));
                res.put("data", data);
                return res;
            }

            Map<String, Object> params = Maps.newHashMap();
            params.put("token", loom_deploy_token);
            // 远程检查token
            HttpRequest tokenCheck = HttpUtil.createGet(String.format("%s/api/ecode/monitor/loom/checkDeployToken", ecodeServiceUrl));
            // 带上原请求的Cookie
            tokenCheck.header("Cookie", request.getHeader("Cookie"));
            tokenCheck.form(params);
            
            // A reply that is not JSON, is empty, or lacks an integer code throws here or at the
            // comparison below, so it ends in the 500 branch rather than 1003.
            String checkResult = tokenCheck.execute().body();
            JSONObject checkObj = JSONObject.parseObject(checkResult);
            
            log.info("tokenCheck result => {}", checkResult);
            
            // Only code 200 lets deployment go on; otherwise the whole check reply is returned as
            // data.
            if(checkObj.getInteger("code") == 200){
                // ok
            }else{
                // 失败
                res.put("code", 1003);
                res.put("msg", "ecode deploy token check fail.");
                res.put("data", checkObj);
                return res;
            }
            // Any casing of "y" replaces the caller's deploypath with the configured dev lib
            // directory.
            if ("y".equalsIgnoreCase(isDynamic)) {
                // 动态部署，部署到外置的目录
                deploypath = loomConfig.getDevLibDir();
            }

            // 这一步计算每一个 保留实际部署路径
            firstpath = calcPath(path);
            // Matches the name passed to LoomUtil.deployJar, so cleanup looks for exactly the file
            // written; for example "demo.jar" becomes "_demo.jar".
            deployFilename = "_" + file.getOriginalFilename();
            // 部署jar，返回实际部署路径
            String jarPath = LoomUtil.deployJar("_" +file.getOriginalFilename(), file.getBytes(), path, deploypath);
            res.put("code", 200);
            res.put("msg", "deploy success");
            res.put("deploayJarPath", jarPath);
        } catch (Exception e) {
            log.error("deploy error", e);
            res.put("code", 500);
            res.put("msg", e.getMessage());
            // 发生异常，需要尝试删掉对应的文件，如果是空的。。
            log.error("start clear empty jar file => " + firstpath);
            // Cleanup looks in firstpath, the lib directory from calcPath, not in deploypath, and
            // checkJarAndRemove only moves the file if it is empty or fails to open as a jar with
            // a manifest.
            if(StrUtil.isNotBlank(firstpath) && StrUtil.isNotBlank(deployFilename)){
                // 可以检查
                File dirFile = new File(firstpath);
                if(Objects.nonNull(dirFile) && dirFile.isDirectory()){
                    File loomJar = new File(dirFile, deployFilename);
                    this.checkJarAndRemove(loomJar);
                }
            }
        }
        return res;
    }

    /**
     * 移除空jar包 （不要删，改变文件到临时目录。用来还原）
     * @param libPath 依赖目录
     */
    @GetMapping("/clearEmptyJar")
    @WeaPermission(publicPermission = true)
    public Map<String, Object> clearEmptyJar(String libPath){
        Map<String, Object> mp = Maps.newHashMap();


        // 这个地方需要限制具体依赖目录
        List<String> handleFiles = Lists.newArrayList();
        // A directory is only swept when it already holds a loom*.jar, which keeps arbitrary
        // directories from being emptied.
        boolean check = this.checkLibPath(libPath);
        if(check){
            File dirFile = new File(libPath);
            // Every entry's name goes into handleFiles, including directories, non-jars and
            // readable jars that checkJarAndRemove leaves in place.
            for(File file: dirFile.listFiles()){
                handleFiles.add(file.getName());
                this.checkJarAndRemove(file);
            }
            mp.put("code", 200);
            mp.put("msg", "ok");
            Map<String, Object> m = Maps.newHashMap();
            m.put("handleFiles", handleFiles);
            m.put("libPath", libPath);
            mp.put("data", m);
        }else{
            mp.put("code", 500);
            mp.put("msg", "libPath is not allowed operate.");
            mp.put("data", libPath);
        }
        return mp;
    }

    /**
     * 检查目录中是否有当前组件的包
     * @param libPath 依赖目录
     */
    private boolean checkLibPath(String libPath){
        // True only for an existing directory holding a file whose name starts with "loom" and
        // ends with ".jar", such as "loom-core.jar"; a blank or missing path gives false.
        if(StrUtil.isBlank(libPath)){
            return false;
        }
        File dir = new File(libPath);
        if(dir.exists() && dir.isDirectory()){
            for(File file: dir.listFiles()){
                if(file.getName().startsWith("loom") && file.getName().endsWith(".jar")){
                    return true;
                }
            }
        }else{
            return false;
        }
        return false;
    }

    /**
     * 检查jar包 既要检查文件大小，又要检查内置Manifest
     * @param jar 待检查的jar
     */
    private void checkJarAndRemove(File jar){
        try{
            if(Objects.isNull(jar) || jar.isDirectory()){
                return;
            }
            // 需要检查jar才能删除他
            if(!jar.getName().endsWith(".jar")){
                return;
            }
            // A zero-length file is moved without being opened as a jar.
            if(jar.length() == 0){
                // 是空文件，不用检查了，归到一个地方
                moveEmptyFile(jar);
            }else{
                boolean broken = false;
                // JarFile.getManifest returns null for a jar with no manifest, so the attribute
                // read below throws and that jar also counts as broken, like one that cannot be
                // opened.
                try(JarFile jf = new JarFile(jar.getPath())){
                    Manifest manifest = jf.getManifest();
                    // 能读到Manifest则保留
                    log.error("read manifest => " + manifest.getMainAttributes().getValue("weaver-ecode-seconddev-id"));
                }catch(Exception e){
                    // 读取失败，视为损坏的jar
                    broken = true;
                }
                if(broken){
                    moveEmptyFile(jar);
                }
            }
        }catch(Exception e){
            // Failures are logged and swallowed so one bad file does not stop a directory sweep or
            // replace the deploy error reply.
            log.error("delete error: ", e);
        }
    }

    /**
     * 移动文件到临时目录
     * @param jarFile 待移动的jar
     */
    private void moveEmptyFile(File jarFile){
        // Each call gets a fresh uuid folder under java.io.tmpdir/ecode_empty_jar, so two files
        // with the same name never collide, for example tmp/ecode_empty_jar/{uuid}/_demo.jar.
        String tmpDirPath = System.getProperty("java.io.tmpdir");
        String uuid = IdUtil.fastUUID();
        File mvFile = new File(tmpDirPath + "/ecode_empty_jar/"+uuid + "/" + jarFile.getName());
        if(!mvFile.getParentFile().exists()){
            mvFile.getParentFile().mkdirs();
        }
        log.error("move empty jar to tmp: "+ jarFile.getPath() + " to " + mvFile.getPath());
        try {
            // If the move fails the error is only logged and the file stays where it was.
            Files.move(jarFile.toPath(), mvFile.toPath());
        } catch (IOException e) {
            log.error("mv error: ", e);
        }
    }

    /**
     * 根据传入的路径，计算某一些其它路径的值
     * @param defaultInstallPath 默认安装路径
     */
    private String calcPath(String defaultInstallPath){
        // 从LoomUtil所在的jar计算lib目录
        URL resource = LoomUtil.class.getResource(".");
        // A null resource makes the fallback join defaultInstallPath with
        // /webapps/ROOT/WEB-INF/lib.
        if(Objects.nonNull(resource)){
            String path = resource.getPath();
            // 执行jar启动的项目
            String jarPath = path;
            // Inside a jar the path looks like
            // "file:/opt/app/lib/loom.jar!/com/zalmevel/loom/monitor/util/"; the part before "!"
            // names the jar, and dropping "file:" then taking the parent gives "/opt/app/lib".
            if(jarPath.contains("!")){
                jarPath = path.split("!")[0];
            }
            String jarFilePath = jarPath;
            if(jarPath.startsWith("file:")){
                // only the scheme goes, a drive letter such as C: stays
                jarFilePath = jarPath.substring("file:".length());
            }
            File jarFile = new File(jarFilePath);
            File libDir = jarFile.getParentFile();
            return libDir.getPath();
        }else{
            // 尝试使用默认的路径组合
            return PathUtil.pathJoin(defaultInstallPath, "/webapps/ROOT/WEB-INF/lib");
        }
    }
}
