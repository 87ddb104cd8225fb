package com.zalmevel.loom.monitor.util;

import cn.hutool.core.annotation.AnnotationUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.crypto.SecureUtil;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.zalmevel.loom.api.annotation.Hook;
import com.zalmevel.loom.api.annotation.LoomFilter;
import com.zalmevel.loom.api.annotation.LoomInterceptor;
import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.monitor.enums.LoomMonitorTypeEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 云枢工具类
 *
 */
@Component
public class LoomUtil {

    private final static Logger log = LoggerFactory.getLogger(LoomUtil.class);


    @Autowired
    private ResourceLoader resourceLoader;

    @Value("${loom.remote.deploy.path:classpath:/lib}")
    private String jarDeployPath;


    /**
     * 扫描二开包下的class元数据
     *
     * @throws IOException
     */
    public void reloadRemote() throws IOException {
        ResourcePatternResolver resolver = ResourcePatternUtils.getResourcePatternResolver(resourceLoader);
        org.springframework.core.type.classreading.MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(resourceLoader);
        String pkg = "com/zalmevel/seconddev/**/*.class";
        Resource[] resources = resolver.getResources("classpath*:" + pkg);
        for (Resource r : resources) {
            MetadataReader reader = metadataReaderFactory.getMetadataReader(r);
            String className = reader.getClassMetadata().getClassName();
        }

    }

    public String getJarLibPath() {
        try {
            String path = jarDeployPath;
            // A value starting with classpath is resolved against the parent of the classpath
            // root, and the rest after "classpath:" is appended. With the default "classpath:/lib"
            // and a root of /app/classes, the result is /app/lib. Any failure is logged and an
            // empty path is returned.
            if (jarDeployPath.startsWith("classpath")) {
                path = ResourceUtils.getURL("classpath:").getPath();
                path = new File(path).getParentFile().getPath() + jarDeployPath.substring("classpath:".length());
            }
            return path;
        } catch (Exception e) {
            log.error("getJarLibPath 异常", e);
        }
        return "";
    }

    public void reboot() {

    }


    /**
     * Writes the jar into the first directory of deploypath and returns that file's path. Any
     * further comma-separated directories get their own copy first. Null or empty data is rejected
     * before anything is written.
     */
    public static String deployJar(String jarFilename, byte[] datas, String defaultInstallPath, String deploypath) throws IOException {
        if (Objects.isNull(datas) || datas.length == 0) {
            throw new RuntimeException("jar not allowed empty!");
        }

        File targetFile = null;
        if (StrUtil.isBlank(deploypath)) {
            //默认部署到当前jar包所在目录
            URL resource = LoomUtil.class.getResource(".");
            if (Objects.nonNull(resource)) {
                String path = resource.getPath();
                String jarPath = path;
                if (jarPath.contains("!")) {
                    jarPath = path.split("!")[0];
                }
                String jarFilePath = jarPath;
                if (jarPath.contains(":")) {
                    jarFilePath = jarPath.split(":")[1];
                }
                File jarFile = new File(jarFilePath);
                targetFile = jarFile.getParentFile();
            } else {
                // Only used when the class resource cannot be located.
                targetFile = new File(PathUtil.pathJoin(defaultInstallPath, "/webapps/ROOT/WEB-INF/lib"));
            }
        } else {
            // Only the first entry is created below when missing; the other directories must
            // already exist.
            List<String> pathList = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(deploypath);
            targetFile = new File(pathList.get(0));
            if (pathList.size() > 1) {
                for (int i = 1; i < pathList.size(); i++) {
                    File tf = new File(pathList.get(i));
                    File tj = resolveJarFile(tf, jarFilename);
                    //副本
                    safeCopyFile(tj, new ByteArrayInputStream(Arrays.copyOf(datas, datas.length)));
                }
            }
        }
        log.info("deploy jar dir => {}", targetFile.getAbsolutePath());
        if (!targetFile.exists()) {
            //mkdir
            targetFile.mkdirs();
        }
        File deployJar = resolveJarFile(targetFile, jarFilename);

        // Runs after the extra copies, so the returned path is always the primary one.
        safeCopyFile(deployJar, new ByteArrayInputStream(datas));
        return deployJar.getPath();
    }

    /**
     * Canonical paths resolve ".." and symbolic links. A name such as "../x.jar" that leaves dir,
     * or "." that resolves to dir itself, is rejected before any write.
     */
    private static File resolveJarFile(File dir, String jarFilename) throws IOException {
        File file = new File(dir, jarFilename);
        Path base = dir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("invalid jar filename: " + jarFilename);
        }
        return file;
    }


    /**
     * Reads the stream fully into memory; the caller's stream is left open.
     */
    private static ByteArrayOutputStream cloneInputStream(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        return baos;
    }

    /**
     * 先写入临时文件再移动到目标位置，失败时直接写入目标文件
     */
    private static long safeCopyFile(File file, InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = cloneInputStream(inputStream);

        try {
            InputStream from = new ByteArrayInputStream(baos.toByteArray());

            String tmpDirPath = System.getProperty("java.io.tmpdir");
            // A fresh UUID directory per call keeps concurrent deploys of the same file name from
            // sharing a temp file.
            String tmpFilePath = tmpDirPath + File.separator + "ecode_deploy_jar" + File.separator + IdUtil.fastUUID() + File.separator + file.getName();
            File tmpFile = new File(tmpFilePath);
            log.info("deploy jar temp path: {}", tmpFile.getAbsolutePath());
            if (!tmpFile.getParentFile().exists()) {
                tmpFile.getParentFile().mkdirs();
            }
            ByteStreams.copy(from, new FileOutputStream(tmpFile));
            // Replaces an existing jar of the same name. Across file stores the move copies and
            // then deletes.
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info("deploy jar move success: {}", tmpFile.getAbsolutePath());
            // 临时目录自动删除
            tmpFile.getParentFile().deleteOnExit();
            return baos.size();
        } catch (Exception e) {
            // Any failure above falls back to writing straight into the target, overwriting it in
            // place.
            InputStream from = new ByteArrayInputStream(baos.toByteArray());
            FileOutputStream to = new FileOutputStream(file);
            // The buffer holds the whole content, so the loop normally finishes in one read.
            byte[] buf = new byte[baos.size()];
            long total = 0;
            int r;
            while ((r = from.read(buf)) != -1) {
                to.write(buf, 0, r);
                total += r;
            }
            log.error("deploy jar copy success: {}", baos.size());
            return total;
        }
    }

    /**
     * 查看所有jar包
     */
    public static List<Map<String, Object>> getAllJarFileList(File fileObj) throws IOException {
        List<Map<String, Object>> res = Lists.newArrayList();
        if (fileObj.isDirectory()) {
            for (File jarFile : fileObj.listFiles()) {
                if (jarFile.isDirectory()) {
                    List<Map<String, Object>> temp = getAllJarFileList(jarFile);
                    res.addAll(temp);
                } else {
                    if (jarFile.getName().endsWith(".jar")) {
                        Map<String, Object> mp = Maps.newHashMap();
                        JarFile jf = new JarFile(jarFile);
                        Manifest manifest = jf.getManifest();
                        mp.put("path", jarFile.getPath());
                        mp.put("jarName", jarFile.getName());
                        if (Objects.nonNull(manifest)) {
                            String version = manifest.getMainAttributes().getValue("Implementation-Version");
                            String artifactId = manifest.getMainAttributes().getValue("Implementation-Title");
                            String groupId = manifest.getMainAttributes().getValue("Implementation-Vendor-Id");
                            String manifestVersion = manifest.getMainAttributes().getValue("Manifest-Version");
                            mp.put("version", version);
                            mp.put("artifactId", artifactId);
                            mp.put("groupId", groupId);
                            mp.put("manifest", manifestVersion);
                        }
                        mp.put("md5", SecureUtil.md5(jarFile));
                        res.add(mp);
                    } else {
                        continue;
                    }
                }
            }
        }
        return res;
    }

    /**
     * 检查jar包的class是否是云枢组件模式的
     */
    public static List<Class> checkLoomType(List<Class> clses, LoomMonitorTypeEnum loomMonitorType) {
        List<Class> res = Lists.newArrayList();
        for (Class cls : clses) {
            Annotation[] annotations = cls.getAnnotations();
            for (Annotation annotation : annotations) {
                switch (loomMonitorType) {
                    case LOOM_HOOK:
                        if (AnnotationUtil.hasAnnotation(cls, Hook.class)) {
                            res.add(cls);
                        }
                        break;
                    case LOOM_INTERCEPTOR:
                        if (AnnotationUtil.hasAnnotation(cls, LoomInterceptor.class)) {
                            res.add(cls);
                        }
                        break;
                    case LOOM_FILTER:
                        if (AnnotationUtil.hasAnnotation(cls, LoomFilter.class)) {
                            res.add(cls);
                        }
                        break;
                    case REG_HOOK:
                        if (AnnotationUtil.hasAnnotation(cls, RegHook.class)) {
                            res.add(cls);
                        }
                        break;
                    case ESB_ACTION:
                        try {
                            // Loaded by name at call time. If the ESB API is absent, the error is
                            // logged and the class is skipped.
                            Class esbClazz = Class.forName("com.zalmevel.esb.api.rpc.EsbRpcRemoteInterface");
                            if (AnnotationUtil.hasAnnotation(cls, Service.class)) {
                                if (checkHasInterface(cls, esbClazz)) {
                                    res.add(cls);
                                }
                            }
                        } catch (Exception e) {
                            log.error("err => ", e);
                        }
                    default:
                        break;
                }
            }
        }
        return res;
    }

    /**
     * Only interfaces declared directly on cls count, compared by identity. Interfaces inherited
     * from a superclass or superinterface, or loaded by another class loader, do not match.
     */
    public static boolean checkHasInterface(Class cls, Class interfaceCls) {
        Class[] interfaces = cls.getInterfaces();
        for (Class inter : interfaces) {
            if (inter == interfaceCls) {
                return true;
            }
        }
        return false;
    }

    public static List<Map<String, Object>> parseDubboRpcConfig(String content) {
        List<Map<String, Object>> res = Lists.newArrayList();
        try {
            // Matches the literal qualified name dubbo:service, so the same element under another
            // prefix is not found.
            Document document = XmlUtil.readXML(content);
            String className = "dubbo:service";
            NodeList elementsByTagName = document.getElementsByTagName(className);
            for (int i = 0; i < elementsByTagName.getLength(); i++) {
                Map<String, Object> map = Maps.newHashMap();
                Node item = elementsByTagName.item(i);
                NamedNodeMap attributes = item.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    Node attr = attributes.item(j);
                    // Every attribute becomes a string entry, keyed by its name as written.
                    map.put(attr.getNodeName(), attr.getNodeValue());
                }
                res.add(map);
            }
            return res;
        } catch (Exception e) {
            // On a parse error the entries collected so far are returned.
            log.error("rpc xml parse error: ", e);
        }
        return res;
    }

    /**
     * Overwrites the file with an empty beans root that uses the same header as
     * writeDubboConfigList.
     */
    public static void writeInitDubboConfigFile(File configFile) throws FileNotFoundException {
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dubbo=\"http://code.alibabatech.com/schema/dubbo\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-4.0.xsd   http://code.alibabatech.com/schema/dubbo http://code.alibabatech.com/schema/dubbo/dubbo.xsd\">";
        StringBuilder content = new StringBuilder(header).append("\n");
        content.append("</beans>");
        IoUtil.copy(new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8)), new FileOutputStream(configFile));
    }

    /**
     * Rewrites the whole file from mapList. Only ref, interface, group and scope are written, so
     * other attributes read by parseDubboRpcConfig are dropped. Errors are logged, not thrown.
     */
    public static void writeDubboConfigList(File configFile, List<Map<String, Object>> mapList) {
        try {
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dubbo=\"http://code.alibabatech.com/schema/dubbo\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-4.0.xsd   http://code.alibabatech.com/schema/dubbo http://code.alibabatech.com/schema/dubbo/dubbo.xsd\">";
            StringBuilder content = new StringBuilder(header).append("\n");
            for (Map<String, Object> map : mapList) {
                String sub = "\t<dubbo:service";
                content.append(sub);
                // ref and interface are always written; a missing key is formatted as null.
                content.append(String.format(" ref=\"%s\" interface=\"%s\" ", map.get("ref"), map.get("interface")));
                // group and scope are omitted when absent or blank.
                if (StrUtil.isNotBlank(StrUtil.toString(map.getOrDefault("group", "")))) {
                    content.append(String.format(" group=\"%s\"", map.get("group")));
                }
                if (StrUtil.isNotBlank(StrUtil.toString(map.getOrDefault("scope", "")))) {
                    content.append(String.format(" scope=\"%s\"", map.get("scope")));
                }
                content.append(" />").append("\n");
            }
            content.append("</beans>");
            IoUtil.copy(new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8)), new FileOutputStream(configFile));
        } catch (Exception e) {
            log.error("rpc xml wirte error: ", e);
        }
    }


    @Deprecated
    public static Map<String, Object> getClsInfo(Class cls) {
        Map<String, Object> res = Maps.newHashMap();
        List<String> interfaces = Lists.newArrayList();
        Arrays.stream(cls.getInterfaces()).forEach(inter -> {
            interfaces.add(inter.getName());
        });
        List<String> annotations = Lists.newArrayList();
        Arrays.stream(cls.getAnnotations()).forEach(anno -> {
            annotations.add(anno.toString());
        });
        List<String> methods = Lists.newArrayList();
        Method[] methodArr = ReflectUtil.getMethods(cls);
        Arrays.stream(methodArr).forEach(method -> {
            methods.add(method.toGenericString());
        });
        res.put("name", cls.getName());
        res.put("methods", methods);
        res.put("interfaces", interfaces);
        res.put("annotations", annotations);
        res.put("isJar", true);
        //check path
        String path = "";
        try {
            path = cls.getProtectionDomain().getCodeSource().getLocation().toURI().getSchemeSpecificPart();
        } catch (URISyntaxException e) {
            log.error("jar path get error {}", cls.getName());
        }
        if (!path.endsWith(".jar")) {
            res.put("isJar", false);
            URL resource = cls.getResource(".");
            try {
                path = resource.toURI().getSchemeSpecificPart();
            } catch (URISyntaxException e) {
                log.error("class path get error {}", cls.getName());
            }
        }
        res.put("path", path);
        return res;
    }


}
