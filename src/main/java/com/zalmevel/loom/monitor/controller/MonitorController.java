/*
 * Exposes HTTP endpoints for inspecting and toggling the loom extension runtime. They list jars
 * beside the jar holding Hook, serve jar or xml files for download, and scan the classes loaded by
 * this controller's class loader for those named under com.zalmevel.seconddev. They also report
 * the registered advice, filters, interceptors and reg hooks as MonitorEntity rows. The /list view
 * reads the same stores that /updateStatus writes (LoomMetricContainer and the two injected root
 * beans), so a status change shows up on the next listing. The agent endpoints read
 * LoomAgentBoot.classBytesMap, keyed by class name with stored bytecode as values, to list
 * enhanced classes and return their stored or current form.
 */
package com.zalmevel.loom.monitor.controller;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.EnumUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.zalmevel.common.authority.annotation.WeaPermission;
import com.zalmevel.loom.api.annotation.Hook;
import com.zalmevel.loom.api.annotation.LoomFilter;
import com.zalmevel.loom.api.annotation.LoomInterceptor;
import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.container.LoomMetricContainer;
import com.zalmevel.loom.context.container.LoomRegHookContainer;
import com.zalmevel.loom.context.enums.LoomEnum;
import com.zalmevel.loom.context.filter.LoomRootFilter;
import com.zalmevel.loom.context.interceptor.LoomRootInterceptor;
import com.zalmevel.loom.core.entity.LoomResult;
import com.zalmevel.loom.engine.agent.boot.LoomAgentBoot;
import com.zalmevel.loom.monitor.classloader.LoomMonitorClassLoader;
import com.zalmevel.loom.monitor.entity.MonitorEntity;
import com.zalmevel.loom.monitor.enums.LoomMonitorTypeEnum;
import com.zalmevel.loom.monitor.util.DecompileUtil;
import com.zalmevel.loom.monitor.util.LoomUtil;
import com.zalmevel.loom.monitor.util.RespUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description: 监控
 */
@RestController
@RequestMapping(value = "/api/loom/monitor")
public class MonitorController {

    private static final Logger log = LoggerFactory.getLogger(MonitorController.class);

    /**
     * Supplies filter class names, their LoomFilter annotations and current on/off states for
     * list, and receives filter status changes from updateStatus.
     */
    @Autowired
    private LoomRootFilter loomRootFilter;

    /**
     * Plays the same role as loomRootFilter, but for interceptor classes and their LoomInterceptor
     * annotations.
     */
    @Autowired
    private LoomRootInterceptor loomRootInterceptor;


    /**
     * 查询jar包依赖
     */
    @GetMapping("/dependencyList")
    @WeaPermission(publicPermission = true)
    public LoomResult<Object> dependencyList() {
        // The library directory is the parent of the path LoomUtil reports for the Hook class,
        // e.g. /app/lib/loom-api.jar gives /app/lib. Any exception along the way is reported as
        // code 500 with its message.
        try {
            Map<String, Object> clsInfo = LoomUtil.getClsInfo(Hook.class);
            String jarPath = StrUtil.toString(clsInfo.get("path"));
            File jarLibPath = new File(new File(jarPath).getParent());
            if (!jarLibPath.exists()) {
                return LoomResult.fail("jar lib path error: " + jarPath);
            }
            List<Map<String, Object>> allJarFileList = LoomUtil.getAllJarFileList(jarLibPath);
            allJarFileList.forEach(x -> x.put("libPath", jarLibPath));
            return LoomResult.success(allJarFileList);
        } catch (Exception e) {
            log.error("=> error ", e);
            return LoomResult.fail(500, e.getMessage());
        }
    }

    /**
     * Writes the object as a JSON body through the response writer. Failures are only logged, so
     * callers get no signal that nothing was written.
     */
    private void respToJson(Object data, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().print(JSON.toJSONString(data));
        } catch (Exception e) {
            log.error("respToJson error", e);
        }
    }

    /**
     * Streams the file as an attachment download and reports the outcome as a boolean instead of
     * throwing. Any failure, including a request without a User-Agent header, is logged and
     * returns false.
     */
    public boolean transfer(File file, HttpServletRequest request, HttpServletResponse response) {
        try {
            String userAgent = request.getHeader("User-Agent");
            String filename = file.getName();
            // IE and Trident browsers get a URL-encoded name, e.g. "a b.jar" becomes "a+b.jar".
            // Others get the UTF-8 bytes re-read as ISO-8859-1, so the container copies those raw
            // bytes into the header.
            if (userAgent.toUpperCase().contains("MSIE") || userAgent.toUpperCase().contains("TRIDENT")) {
                filename = URLEncoder.encode(filename, "UTF-8");
            } else {
                filename = new String((filename.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
            }
            response.setContentType("application/octet-stream");
            response.addHeader("Content-Disposition", "attachment;filename=" + filename);

            // try-with-resources closes the file stream even if copying to the response fails
            // midway. The response output stream itself is left to the container.
            try (FileInputStream inputStream = new FileInputStream(file)) {
                ByteStreams.copy(inputStream, response.getOutputStream());
            }
            return true;
        } catch (Exception e) {
            log.error("transfer error ", e);
            return false;
        }
    }

    /**
     * 下载jar包或配置文件下载
     *
     * @param jarName
     */
    @GetMapping("/getJar")
    @WeaPermission(publicPermission = false)
    public void getJar(@RequestParam String jarName,
                       HttpServletRequest request, HttpServletResponse response) {
        // Only names ending in .xml or .jar resolve to a base directory. .xml files come from the
        // class-path root of this class loader, .jar files from the directory holding the Hook
        // class's jar, and any other suffix leaves jarLibPath null.
        File jarLibPath = null;
        if (jarName.endsWith(".xml")) {
            String configPath = this.getClass().getClassLoader().getResource("").getPath();
            jarLibPath = new File(configPath);
        } else if (jarName.endsWith(".jar")) {
            final Map<String, Object> clsInfo = LoomUtil.getClsInfo(Hook.class);
            String hookJarPath = StrUtil.toString(clsInfo.get("path"));
            jarLibPath = new File(new File(hookJarPath).getParent());
        }
        if (jarLibPath == null) {
            respToJson(LoomResult.fail("resource is not found."), response);
            return;
        }
        File jarFile = new File(jarLibPath, jarName);
        if (!jarFile.exists()) {
            respToJson(LoomResult.fail("resource is not found."), response);
            return;
        }
        // 防止攻击者通过jarName尝试寻址其他目录文件
        if (!FileUtil.getAbsolutePath(jarFile).startsWith(FileUtil.getAbsolutePath(jarLibPath) + File.separator)) {
            respToJson(LoomResult.fail("no permission"), response);
            return;
        }

        // On a false return, the failure JSON is written to the same response that transfer used.
        boolean res = transfer(jarFile, request, response);
        log.info("download jar => {}", jarFile.getPath());
        if (!res) {
            respToJson(LoomResult.fail("file transfer error."), response);
        }
    }


    /**
     * 获取安全目录jar包
     */
    @GetMapping("/secList")
    @WeaPermission(publicPermission = true)
    public Map<String, Object> secJarList() {
        // Starts as code 200/ok. Later branches overwrite code and msg, and data is added only on
        // the success and null-loader paths.
        Map<String, Object> res = Maps.newHashMap();
        res.put("code", 200);
        res.put("msg", "ok");
        try {
            ClassLoader classLoader = this.getClass().getClassLoader();
            // A null loader is the bootstrap loader, which has no instance to read the field from,
            // so code 1001 is returned with an empty data map.
            if (Objects.isNull(classLoader)) {
                res.put("code", 1001);
                res.put("msg", "is empty.");
                res.put("data", Maps.newHashMap());
                return res;
            }
            // Climbs from the loader's runtime class up to ClassLoader itself, because the classes
            // field is declared there and findVarHandle needs the declaring class. The loop ends
            // because every loader class extends ClassLoader.
            Class clClass = classLoader.getClass();
            while (clClass != ClassLoader.class) {
                clClass = clClass.getSuperclass();
            }
            // reflection hides ClassLoader's fields since Java 12; a private lookup still reads them
            VarHandle classesField = MethodHandles.privateLookupIn(clClass, MethodHandles.lookup()).findVarHandle(clClass, "classes", ArrayList.class);
            // Copies the loader's internal list, so the loop below works on a snapshot rather than
            // the list the loader keeps appending to.
            List<Class> classes = Lists.newArrayList(((List<Class>) classesField.get(classLoader)));
            Map<String, Object> data = Maps.newHashMap();
            List<String> clsList = Lists.newArrayList();
            List<Class> secClses = Lists.newArrayList();
            // 找到安全目录的class
            for (Class cls : classes) {
                final String name = cls.getName();
                // Keeps only classes whose names start with com.zalmevel.seconddev, both as names
                // for the classes entry and as Class objects for the type checks below.
                if (name.startsWith("com.zalmevel.seconddev")) {
                    clsList.add(cls.getName());
                    secClses.add(cls);
                }
            }
            // Each of the five categories filters the same secClses list through
            // LoomUtil.checkLoomType with its own LoomMonitorTypeEnum value, then maps every match
            // to its LoomUtil.getClsInfo map.
            List<Class> regHookCls = LoomUtil.checkLoomType(secClses, LoomMonitorTypeEnum.REG_HOOK);
            // 找到安全目录指定标注的class
            List<Map<String, Object>> regHook = regHookCls.stream()
                    .map(LoomUtil::getClsInfo).collect(Collectors.toList());

            List<Class> loomHookCls = LoomUtil.checkLoomType(secClses, LoomMonitorTypeEnum.LOOM_HOOK);
            List<Map<String, Object>> loomHook = loomHookCls.stream()
                    .map(LoomUtil::getClsInfo).collect(Collectors.toList());

            List<Class> loomFilterCls = LoomUtil.checkLoomType(secClses, LoomMonitorTypeEnum.LOOM_FILTER);
            List<Map<String, Object>> loomFilter = loomFilterCls.stream()
                    .map(LoomUtil::getClsInfo).collect(Collectors.toList());

            List<Class> loomInterceptorCls = LoomUtil.checkLoomType(secClses, LoomMonitorTypeEnum.LOOM_INTERCEPTOR);
            List<Map<String, Object>> loomInterceptor = loomInterceptorCls.stream()
                    .map(LoomUtil::getClsInfo).collect(Collectors.toList());

            List<Class> esbActionCls = LoomUtil.checkLoomType(secClses, LoomMonitorTypeEnum.ESB_ACTION);
            List<Map<String, Object>> esbAction = esbActionCls.stream()
                    .map(LoomUtil::getClsInfo).collect(Collectors.toList());

            data.put("regHook", regHook);
            data.put("loomHook", loomHook);
            data.put("loomFilter", loomFilter);
            data.put("loomInterceptor", loomInterceptor);
            data.put("esbAction", esbAction);

            data.put("classes", clsList);
            res.put("data", data);
            return res;
        } catch (Exception e) {
            // On failure, code 500 carries the exception message and no data key is set.
            log.error("get list error：", e);
            res.put("code", 500);
            res.put("msg", e.getMessage());
            return res;
        }
    }

    /**
     * 根据基础类,获取安全目录类
     *
     * @param baseCls
     * @throws ClassNotFoundException
     */
    @GetMapping("/secJarClsList")
    @WeaPermission(publicPermission = true)
    public Map<String, Object> secJarClsList(@RequestParam(defaultValue = "com.zalmevel.loom.api.annotation.Hook") String
                                                     baseCls) throws ClassNotFoundException {
        // The map takes two shapes. On success its keys are jar file names mapped to their class
        // info; on failure, code and msg are added beside any jars already read.
        Map<String, Object> res = Maps.newHashMap();

        try {
            // The directory comes from the path of the jar holding baseCls, trimmed at the last
            // '/', e.g. /app/lib/loom-api.jar gives /app/lib. A path without '/' is used
            // unchanged.
            Map<String, Object> clsInfo = LoomUtil.getClsInfo(Class.forName(baseCls));
            String devLibPath = StrUtil.toString(clsInfo.get("path"));
            if (devLibPath.contains("/")) {
                devLibPath = devLibPath.substring(0, devLibPath.lastIndexOf("/"));
            }
            File jarPathFile = new File(devLibPath);
            // listFiles returns null when the path is not a readable directory. requireNonNull
            // turns that into an exception, caught below as code 500.
            for (File file : Objects.requireNonNull(jarPathFile.listFiles())) {
                String fileName = file.getName();
                // Only jars whose names start with an underscore, such as _custom.jar, are loaded
                // and described.
                if (fileName.startsWith("_") && fileName.endsWith(".jar")) {
                    res.put(file.getName(), LoomMonitorClassLoader.changeToClsInfo(LoomMonitorClassLoader.loadClsFromJar(file)));
                }
            }
        } catch (Exception e) {
            res.put("code", 500);
            res.put("msg", "operate error: " + e.getMessage());
        }
        return res;
    }


    /**
     * Flattens a joinpoint-to-methods map into one MonitorEntity per method. Description, order,
     * status, tenant scope and original status are read from LoomMetricContainer using the full
     * method string and the given kind.
     */
    private List<MonitorEntity> changeToMonitorEntity
            (Map<String, List<String>> loomMap, LoomEnum loomEnum, boolean isRemote) {
        List<MonitorEntity> res = Lists.newArrayList();
        for (Map.Entry<String, List<String>> entry : loomMap.entrySet()) {
            for (String method : entry.getValue()) {
                MonitorEntity monitor = new MonitorEntity()
                        .setDescr(LoomMetricContainer.getDescr(method, loomEnum))
                        .setJoinpoint(entry.getKey())
                        .setType(loomEnum)
                        .setOrderNum(LoomMetricContainer.getOrderNum(method, loomEnum))
                        .setMethod(method)
                        .setStatus(LoomMetricContainer.checkMethodStatus(method, loomEnum))
                        .setTenantScope(LoomMetricContainer.getTenantScope(method, loomEnum))
                        .setOriginStatus(LoomMetricContainer.getOriginStatus(method, loomEnum));
                // Remote entries carry the scope inside the method string as name:scope, e.g.
                // com.x.Svc.run:t1 becomes method com.x.Svc.run with tenant scope t1. Both
                // statuses are then set to true, replacing the values the lookups above made with
                // the unsplit string.
                if (isRemote) {
                    monitor.setStatus(true);
                    monitor.setOriginStatus(true);
                    String omethod = monitor.getMethod();
                    monitor.setMethod(omethod.split(":")[0]);
                    monitor.setTenantScope(omethod.split(":")[1]);
                }
                res.add(monitor);
            }
        }
        return res;
    }

    /**
     * Builds the code/msg/data map used by list and updateStatus. A null data is still stored
     * under its key.
     */
    public Map<String, Object> createResultMap(int code, String msg, Object data) {
        Map<String, Object> res = Maps.newHashMap();
        res.put("code", code);
        res.put("msg", msg);
        res.put("data", data);
        return res;
    }

    /**
     * Collects the monitored items in a fixed order: local before and after advice, local filters,
     * local interceptors, reg hooks, then remote before and after advice.
     */
    @GetMapping("/list")
    @WeaPermission(publicPermission = true)
    public Map<String, Object> list(@RequestParam(value = "type", required = false) String type) {
        List<MonitorEntity> res = Lists.newArrayList();
        // 本地方法通知
        res.addAll(changeToMonitorEntity(LoomMetricContainer.getLocalBefores(), LoomEnum.LOCAL_BEFORE, false));
        res.addAll(changeToMonitorEntity(LoomMetricContainer.getLocalAfters(), LoomEnum.LOCAL_AFTER, false));
        // 本地过滤器
        for (String devFilterCls : loomRootFilter.getFilterClsList()) {
            MonitorEntity monitor = new MonitorEntity();
            LoomFilter loomFilter = loomRootFilter.getLoomFilterAnno(devFilterCls);
            // A filter class with no LoomFilter annotation still adds an entity, but with its
            // fields left unset.
            if (Objects.nonNull(loomFilter)) {
                // An empty tenantKeys array is shown as ALL. Otherwise the keys are comma-joined,
                // e.g. {t1, t2} gives t1,t2.
                String[] tks = loomFilter.tenantKeys();
                monitor.setJoinpoint(loomFilter.urlRegexPattern())
                        .setStatus(loomRootFilter.getCurStatus(devFilterCls))
                        .setOriginStatus(loomFilter.enable())
                        .setDescr(loomFilter.desc())
                        .setOrderNum(loomFilter.order())
                        .setMethod(devFilterCls)
                        .setType(LoomEnum.LOCAL_FILTER)
                        .setTenantScope(tks.length == 0 ? "ALL" : Joiner.on(",").join(tks));
            }
            res.add(monitor);
        }
        // 本地拦截器
        for (String devInterceptorCls : loomRootInterceptor.getInterceptorClsList()) {
            // Follows the filter loop, with the same unset-entity and tenant-scope rules for
            // interceptors.
            MonitorEntity monitor = new MonitorEntity();
            LoomInterceptor loomInterceptor = loomRootInterceptor.getLoomInterceptorAnno(devInterceptorCls);
            if (Objects.nonNull(loomInterceptor)) {
                String[] tks = loomInterceptor.tenantKeys();
                monitor.setJoinpoint(loomInterceptor.urlRegexPattern())
                        .setStatus(loomRootInterceptor.getCurStatus(devInterceptorCls))
                        .setOriginStatus(loomInterceptor.enable())
                        .setDescr(loomInterceptor.desc())
                        .setOrderNum(loomInterceptor.order())
                        .setMethod(devInterceptorCls)
                        .setType(LoomEnum.LOCAL_INTERCEPTOR)
                        .setTenantScope(tks.length == 0 ? "ALL" : Joiner.on(",").join(tks));
            }
            res.add(monitor);
        }
        // reghook 通知
        Map<String, List<RegHook>> regHookAnnoMap = LoomRegHookContainer.regHookAnnoMap;
        // A joinpoint may carry several RegHook annotations. Status and original status both come
        // from the annotation, and method is the class name of the object methodMap holds for that
        // annotation.
        for (Map.Entry<String, List<RegHook>> regHookMapEntry : regHookAnnoMap.entrySet()) {
            for (RegHook regHook : regHookMapEntry.getValue()) {
                MonitorEntity monitor = new MonitorEntity();
                String[] tks = regHook.tenantKeys();
                monitor.setJoinpoint(regHookMapEntry.getKey())
                        .setStatus(regHook.status())
                        .setOriginStatus(regHook.status())
                        .setDescr(regHook.descr())
                        .setOrderNum(regHook.order())
                        .setMethod(LoomRegHookContainer.methodMap.get(regHook).getClass().getName())
                        .setType(LoomEnum.REG_HOOK)
                        .setTenantScope(tks.length == 0 ? "ALL" : Joiner.on(",").join(tks));
                res.add(monitor);
            }
        }
        // 获取远程方法通知
        res.addAll(changeToMonitorEntity(LoomMetricContainer.getRemoteBefores(), LoomEnum.REMOTE_BEFORE, true));
        res.addAll(changeToMonitorEntity(LoomMetricContainer.getRemoteAfters(), LoomEnum.REMOTE_AFTER, true));
        return createResultMap(200, "ok", res);
    }

    @PostMapping("/updateStatus")
    @WeaPermission(publicPermission = false)
    public Map<String, Object> updateStatus(@RequestParam("type") String type,
                                            @RequestParam("method") String method,
                                            @RequestParam("status") Boolean status) {

        // A blank type or method is rejected with code 10001 before any state changes.
        if (StrUtil.isBlank(type) || StrUtil.isBlank(method)) {
            return createResultMap(10001, "param error", null);
        }
        // an unknown type falls to the default branch below, as REG_HOOK does
        final LoomEnum loomEnum = EnumUtil.fromString(LoomEnum.class, type, LoomEnum.REG_HOOK);
        switch (loomEnum) {
            case LOCAL_BEFORE:
            case LOCAL_AFTER:
            case REMOTE_BEFORE:
            case REMOTE_AFTER:
                // The four advice kinds share LoomMetricContainer, keyed by method and kind.
                // Filters and interceptors are switched on their root beans by class name, the
                // same string list reports as method.
                LoomMetricContainer.changeMethodStatus(method, loomEnum, status);
                break;
            case LOCAL_FILTER:
                loomRootFilter.changeStatus(method, status);
                break;
            case LOCAL_INTERCEPTOR:
                loomRootInterceptor.changeStatus(method, status);
                break;
            default:
                // Returns code 1000, echoing the received type and method, and leaves every status
                // unchanged.
                return createResultMap(1000, "error type", new HashMap<String, Object>() {{
                    put("type", type);
                    put("method", method);
                }});
        }
        return createResultMap(200, "ok", null);
    }

    /**
     * agent client
     */
    @RequestMapping("/agent/init")
    @WeaPermission(publicPermission = true)
    public LoomResult<Object> agentInit() {
        // Passes true to LoomAgentBoot.init and returns whatever it produces as the success
        // payload.
        return LoomResult.success(LoomAgentBoot.init(true));
    }

    @RequestMapping("/agent/reset")
    @WeaPermission(publicPermission = true)
    public LoomResult<Object> agentReset() throws Exception {
        return LoomResult.success(LoomAgentBoot.reset());
    }

    @RequestMapping("/agent/enhanceList")
    @WeaPermission(publicPermission = true)
    public LoomResult<Map<String, Object>> enhanceList() throws Exception {
        Map<String, Object> res = Maps.newHashMap();
        List<String> classList = Lists.newArrayList();
        // Lists the class names that have stored bytecode, copied from the key set of
        // classBytesMap into a new list under the list key.
        classList.addAll(LoomAgentBoot.classBytesMap.keySet());
        res.put("list", classList);
        return LoomResult.success(res);
    }

    @RequestMapping("/agent/downOriginBytecode")
    @WeaPermission(publicPermission = true)
    public void agentDownOriginBytecode(String className, HttpServletRequest request,
                                        HttpServletResponse response) throws IOException {
        // A blank class name is answered with the no permission failure JSON, and a name absent
        // from classBytesMap with no class found.
        if (StrUtil.isBlank(className)) {
            RespUtil.respToJson(LoomResult.fail("no permission"), response);
            return;
        }
        if (!LoomAgentBoot.classBytesMap.containsKey(className)) {
            RespUtil.respToJson(LoomResult.fail("no class found."), response);
            return;
        }
        // The download name is the simple class name plus LoomConstant.CLASS_SUFFIX, e.g.
        // com.x.Foo gives Foo followed by the suffix. A name without a dot is used whole, since
        // lastIndexOf returns -1.
        String classFileName = className.substring(className.lastIndexOf(".") + 1);
        RespUtil.setFileName(request, response, classFileName + LoomConstant.CLASS_SUFFIX, "application/java-vm");
        byte[] bytes = LoomAgentBoot.classBytesMap.get(className);
        // Streams the stored bytes unchanged as the attachment body.
        IoUtil.copy(new ByteArrayInputStream(bytes), response.getOutputStream());
    }

    @RequestMapping("/agent/originBytecodeStr")
    @WeaPermission(publicPermission = true)
    public LoomResult<Object> originBytecodeStr(String className, HttpServletRequest request,
                                                HttpServletResponse response) throws IOException, ClassNotFoundException {
        if (StrUtil.isBlank(className)) {
            return LoomResult.fail("no permission");
        }
        if (!LoomAgentBoot.classBytesMap.containsKey(className)) {
            return LoomResult.fail("no class found.");
        }
        // Returns the class name, its simple name and two Base64-encoded texts. One is rendered
        // from the stored bytes and one from the class as currently loaded, which lets a caller
        // compare the two forms.
        Map<String, Object> res = Maps.newHashMap();
        res.put("class", className);
        String classFileName = className.substring(className.lastIndexOf(".") + 1);
        res.put("className", classFileName);
        byte[] bytes = LoomAgentBoot.classBytesMap.get(className);
        res.put("decompileContent", Base64.encode(
                DecompileUtil.decompileClass(className, bytes)));
        res.put("currentDecompileContent", Base64.encode(
                DecompileUtil.decompileClass(className)));
        return LoomResult.success(res);
    }

}
