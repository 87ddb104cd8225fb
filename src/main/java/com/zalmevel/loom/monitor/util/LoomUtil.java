/*
 * Provides helpers for deploying jar bytes into library directories, listing deployed jars with
 * manifest data and MD5 digests, picking classes by marker annotation or interface, and reading or
 * writing dubbo:service XML files. deployJar chooses one or more target directories, checks each
 * file name with resolveInDir so it stays inside its directory, then hands the bytes to
 * safeCopyFile. safeCopyFile buffers the bytes, writes them to a temporary file and moves it over
 * the target, or writes the target directly if that fails. Only reloadRemote and getJarLibPath use
 * the injected loader and the configured deploy path; the static helpers share no state.
 */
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
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.zalmevel.loom.api.annotation.Hook;
import com.zalmevel.loom.api.annotation.LoomFilter;
import com.zalmevel.loom.api.annotation.LoomInterceptor;
import com.zalmevel.loom.api.annotation.RegHook;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.monitor.enums.LoomMonitorTypeEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

@Component
public class LoomUtil {

    private static final Logger log = LoggerFactory.getLogger(LoomUtil.class);

    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * The default "classpath:/lib" is read by getJarLibPath as a directory next to the classpath
     * root, not as a classpath resource.
     */
    @Value("${loom.remote.deploy.path:classpath:/lib}")
    private String jarDeployPath;

    public void reloadRemote() throws IOException {
        ResourcePatternResolver resolver = ResourcePatternUtils.getResourcePatternResolver(resourceLoader);
        // The caching factory keeps one parsed reader per resource, so scanning the same class
        // file again reuses its metadata.
        MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(resourceLoader);
        // Scans class files under com/zalmevel/seconddev in every classpath root. The metadata
        // reader parses class files without loading the classes.
        Resource[] resources = resolver.getResources("classpath*:com/zalmevel/seconddev/**/*.class");
        for (Resource r : resources) {
            // An unreadable class file throws IOException out of the whole scan.
            MetadataReader reader = metadataReaderFactory.getMetadataReader(r);
            reader.getClassMetadata().getClassName();
        }
    }

    //jar包部署路径
    public String getJarLibPath() {
        // Example: with "classpath:/lib" and a classpath root of "/opt/app/WEB-INF/classes/", the
        // parent "/opt/app/WEB-INF" is joined with the text after "classpath:", giving
        // "/opt/app/WEB-INF/lib". A value without the prefix is returned as given.
        try {
            String path = this.jarDeployPath;
            if (this.jarDeployPath.startsWith("classpath")) {
                path = ResourceUtils.getURL(ResourceUtils.CLASSPATH_URL_PREFIX).getPath();
                path = new File(path).getParentFile().getPath() + this.jarDeployPath.substring(ResourceUtils.CLASSPATH_URL_PREFIX.length());
            }
            return path;
        } catch (Exception e) {
            // Any failure to resolve the classpath root is logged, and the empty string is
            // returned instead of throwing.
            log.error("getJarLibPath 异常", e);
            return "";
        }
    }

    public void reboot(){
    }

    /**
     * Returns the path of the jar written into the first, primary directory. Null or zero-length
     * bytes are rejected before anything is written.
     */
    public static String deployJar(String jarFilename, byte[] datas, String defaultInstallPath, String deploypath) throws IOException {
        if (Objects.isNull(datas) || datas.length == 0) {
            throw new RuntimeException("jar not allowed empty!");
        }
        File targetFile = null;
        // With no deploy path, the target is the directory holding the jar this class was loaded
        // from. Example: "file:/opt/app/lib/loom.jar!/com/zalmevel/loom/monitor/util/LoomUtil.class"
        // is cut at "!", then after the first ":", giving "/opt/app/lib/loom.jar", whose parent
        // "/opt/app/lib" is used.
        if (StrUtil.isBlank(deploypath)) {
            ClassLoader classLoader = LoomUtil.class.getClassLoader();
            URL resource = classLoader.getResource(LoomUtil.class.getName().replace('.', '/') + LoomConstant.CLASS_SUFFIX);
            if (Objects.nonNull(resource)) {
                String path = resource.getPath();

                String jarPath = path;
                if (jarPath.contains("!")) {
                    jarPath = path.split("!")[0];
                }
                String jarFilePath = jarPath;
                if (jarPath.contains(":")) {
                    int i = jarPath.indexOf(":");
                    jarFilePath = jarPath.substring(i + 1);
                }
                File jarFile = new File(jarFilePath);
                targetFile = jarFile.getParentFile();
            } else {
                // When the class file cannot be found on its own loader, the target falls back to
                // the fixed lib directory under defaultInstallPath.
                targetFile = new File(PathUtil.pathJoin(defaultInstallPath, "/webapps/ROOT/WEB-INF/lib"));
            }
        } else {
            // deploypath is a comma-separated list with blanks dropped and entries trimmed. For
            // example, "/a/lib, /b/lib" makes "/a/lib" the primary target and "/b/lib" an extra
            // copy. A value holding only commas and spaces leaves the list empty, and get(0)
            // throws.
            List<String> pathList = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(deploypath);
            targetFile = new File(pathList.get(0));
            if (pathList.size() > 1) {
                for (int i = 1; i < pathList.size(); i++) {
                    // Extra directories are not created here, so each must already exist or the
                    // write into it throws and aborts the deploy before the primary copy.
                    File extraDir = new File(pathList.get(i));
                    File extraJar = resolveInDir(extraDir, jarFilename);
                    // Each extra target reads from its own fresh stream, so the same bytes can be
                    // written again for the next directory and for the primary target.
                    try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Arrays.copyOf(datas, datas.length))) {
                        safeCopyFile(extraJar, byteArrayInputStream);
                    }
                }
            }
        }
        log.info("deploy jar dir => {}", targetFile.getAbsolutePath());
        // Only the primary directory is created on demand, including missing parents.
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        File deployJar = resolveInDir(targetFile, jarFilename);
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(datas)) {
            safeCopyFile(deployJar, byteArrayInputStream);
        }
        return deployJar.getPath();
    }

    /**
     * Both paths are made canonical before comparing, so "." and ".." segments and symbolic links
     * are resolved first. Example: dir "/opt/lib" with name "../x.jar" becomes "/opt/x.jar", which
     * is not under "/opt/lib" and is rejected. Path.startsWith compares whole name elements, so
     * "/opt/lib2/x.jar" does not count as inside "/opt/lib".
     */
    private static File resolveInDir(File dir, String name) throws IOException {
        File base = dir.getCanonicalFile();
        File file = new File(dir, name).getCanonicalFile();
        if (StrUtil.isBlank(name) || file.equals(base) || !file.toPath().startsWith(base.toPath())) {
            throw new IOException("invalid jar file name: " + name);
        }
        return file;
    }

    /**
     * Reads the stream to its end into memory in 1 KB chunks. The input is left open, and the
     * caller's try-with-resources closes it.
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
     * Returns the number of bytes written. The whole stream is buffered first, so the fallback
     * path can reread the same bytes after a failed first attempt.
     */
    private static long safeCopyFile(File file, InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = cloneInputStream(inputStream);
        try {
            String tmpDirPath = System.getProperty("java.io.tmpdir");
            // The random UUID directory gives every call its own temporary folder, so two deploys
            // of the same jar name never share a temporary file.
            String tmpFilePath = tmpDirPath + File.separator + "ecode_deploy_jar" + File.separator + IdUtil.fastUUID() + File.separator + file.getName();
            File tmpFile = new File(tmpFilePath);
            log.info("deploy jar temp path: {}", tmpFile.getAbsolutePath());
            if (!tmpFile.getParentFile().exists()) {
                tmpFile.getParentFile().mkdirs();
            }
            try (InputStream from = new ByteArrayInputStream(baos.toByteArray())) {
                try (FileOutputStream outputStream = new FileOutputStream(tmpFile)) {
                    ByteStreams.copy(from, outputStream);
                }
            }
            // REPLACE_EXISTING overwrites a jar already at the target. If the temporary directory
            // is on another file system, the move copies the file and then deletes it.
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info("deploy jar move success: {}", tmpFile.getAbsolutePath());
            // After the move the UUID directory is empty, so the delete registered for JVM exit
            // can remove it. The shared parent folder stays.
            tmpFile.getParentFile().deleteOnExit();
            return baos.size();
        } catch (Exception e) {
            // fall back to writing the target file directly
        }
        // The fallback opens the target with a truncating FileOutputStream and writes the buffered
        // bytes in a single pass, since the buffer is as large as the content. Errors here
        // propagate to the caller.
        long total = 0;
        try (InputStream from = new ByteArrayInputStream(baos.toByteArray())) {
            try (FileOutputStream to = new FileOutputStream(file)) {
                byte[] buf = new byte[baos.size()];
                while (true) {
                    int r = from.read(buf);
                    if (r == -1) {
                        log.error("deploy jar copy success: {}", baos.size());
                        break;
                    }
                    to.write(buf, 0, r);
                    total += r;
                }
            }
        }
        return total;
    }

    /**
     * Walks the tree depth first and returns one map per file ending in ".jar". A path that is not
     * a directory gives an empty list, and files with other names are skipped.
     */
    public static List<Map<String, Object>> getAllJarFileList(File fileObj) throws IOException {
        List<Map<String, Object>> res = Lists.newArrayList();
        if (fileObj.isDirectory()) {
            for (File jarFile : fileObj.listFiles()) {
                if (jarFile.isDirectory()) {
                    res.addAll(getAllJarFileList(jarFile));
                } else {
                    Map<String, Object> mp = Maps.newHashMap();
                    if (jarFile.getName().endsWith(".jar")) {
                        Manifest manifest;
                        // A file named .jar that is not a valid zip makes JarFile throw, which
                        // ends the whole listing with IOException.
                        try (JarFile jf = new JarFile(jarFile)) {
                            manifest = jf.getManifest();
                        }
                        mp.put("path", jarFile.getPath());
                        mp.put("jarName", jarFile.getName());
                        // Manifest keys are added only when a manifest exists, and each value is
                        // null when that attribute is missing from it.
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
                        // The MD5 digest of the whole jar file is stored as a hex string.
                        mp.put("md5", SecureUtil.md5(jarFile));
                        res.add(mp);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the classes from clses that match the requested kind, in input order. A class with
     * no annotations is never examined, since the check runs inside the loop over its annotations.
     * A type value without a case in the switch adds nothing.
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
                            // The ESB interface is looked up by name on each check. If it is not
                            // on the classpath, the lookup error is logged and that class is
                            // skipped.
                            Class esbClazz = Class.forName("com.zalmevel.esb.api.rpc.EsbRpcRemoteInterface");
                            // An ESB action needs both the Spring @Service annotation and the ESB
                            // interface declared directly on the class.
                            if (AnnotationUtil.hasAnnotation(cls, Service.class)
                                    && checkHasInterface(cls, esbClazz)
                            ) {
                                res.add(cls);
                            }
                        } catch (Exception e) {
                            log.error("err => ", e);
                        }
                        break;
                }
            }
        }
        // a class is checked once per annotation it carries, so keep each class once
        return Lists.newArrayList(Sets.newLinkedHashSet(res));
    }

    /**
     * 判断cls是否实现了指定接口
     */
    public static boolean checkHasInterface(Class cls, Class interfaceCls) {
        // Only interfaces declared directly by cls are checked, not those of its superclasses or
        // super-interfaces. The comparison is by identity, so a same-named interface from another
        // class loader does not match.
        Class[] interfaces = cls.getInterfaces();
        for (Class inter : interfaces) {
            if (inter == interfaceCls) {
                return true;
            }
        }
        return false;
    }

    /**
     * dubbo rpc服务注册配置相关
     */
    public static List<Map<String, Object>> parseDubboRpcConfig(String content) {
        List<Map<String, Object>> res = Lists.newArrayList();
        try {
            Document document = XmlUtil.readXML(content);
            // The match is on the tag name as written, so elements must use exactly the "dubbo"
            // prefix to be found.
            NodeList elementsByTagName = document.getElementsByTagName("dubbo:service");
            for (int i = 0; i < elementsByTagName.getLength(); i++) {
                Map<String, Object> map = Maps.newHashMap();
                Node item = elementsByTagName.item(i);
                NamedNodeMap attributes = item.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    Node attr = attributes.item(j);
                    map.put(attr.getNodeName(), attr.getNodeValue());
                }
                res.add(map);
            }
            return res;
        } catch (Exception e) {
            // Unparseable XML is logged, and whatever was collected is returned. A failure inside
            // readXML yields an empty list.
            log.error("rpc xml parse error: ", e);
        }
        return res;
    }

    /**
     * Writes the same beans header as writeDubboConfigList with no service entries, so the file
     * holds only an empty root. The file is overwritten as UTF-8.
     */
    public static void writeInitDubboConfigFile(File configFile) throws IOException {
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dubbo=\"http://code.alibabatech.com/schema/dubbo\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-4.0.xsd   http://code.alibabatech.com/schema/dubbo http://code.alibabatech.com/schema/dubbo/dubbo.xsd\">";

        StringBuilder content = new StringBuilder(header).append("\n");

        content.append("</beans>");
        try (FileOutputStream out = new FileOutputStream(configFile)) {
            IoUtil.copy(new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8)), out);
        }
    }

    /**
     * Rewrites the whole file from mapList, one self-closing element per map. Keys other than ref,
     * interface, group and scope are not written, so attributes read by parseDubboRpcConfig beyond
     * these are lost on a round trip.
     */
    public static void writeDubboConfigList(File configFile, List<Map<String, Object>> mapList) {
        try {
            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dubbo=\"http://code.alibabatech.com/schema/dubbo\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-4.0.xsd   http://code.alibabatech.com/schema/dubbo http://code.alibabatech.com/schema/dubbo/dubbo.xsd\">";
            StringBuilder content = new StringBuilder(header).append("\n");
            for (Map<String, Object> map : mapList) {
                content.append("\t<dubbo:service");
                // ref and interface are always written, and a missing key is printed by
                // String.format as the text "null". Example: {ref=userSvc,
                // interface=com.x.UserApi} gives the element with ref="userSvc" and
                // interface="com.x.UserApi" followed by " />".
                content.append(String.format(" ref=\"%s\" interface=\"%s\" ", map.get("ref"), map.get("interface")));
                // group and scope are added only when their values are not blank, so an empty
                // string leaves the attribute out.
                if (StrUtil.isNotBlank(StrUtil.toString(map.getOrDefault("group", "")))) {
                    content.append(String.format(" group=\"%s\"", map.get("group")));
                }
                if (StrUtil.isNotBlank(StrUtil.toString(map.getOrDefault("scope", "")))) {
                    content.append(String.format(" scope=\"%s\"", map.get("scope")));
                }
                content.append(" />").append("\n");
            }
            content.append("</beans>");
            try (FileOutputStream out = new FileOutputStream(configFile)) {
                IoUtil.copy(new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8)), out);
            }
        } catch (Exception e) {
            log.error("rpc xml wirte error: ", e);
            // Any failure is logged and rethrown as an unchecked IllegalStateException that wraps
            // the cause.
            throw new IllegalStateException(e);
        }
    }

    @Deprecated
    public static Map<String, Object> getClsInfo(Class cls) {
        Map<String, Object> res = Maps.newHashMap();
        List<String> interfaces = Lists.newArrayList();
        Arrays.stream(cls.getInterfaces()).forEach(inter -> interfaces.add(inter.getName()));
        List<String> annotations = Lists.newArrayList();
        Arrays.stream(cls.getAnnotations()).forEach(anno -> annotations.add(anno.toString()));
        List<String> methods = Lists.newArrayList();
        Method[] methodArr = ReflectUtil.getMethods(cls);
        Arrays.stream(methodArr).forEach(method -> methods.add(method.toGenericString()));
        res.put("name", cls.getName());
        res.put("methods", methods);
        res.put("interfaces", interfaces);
        res.put("annotations", annotations);
        res.put("isJar", true);
        String path = "";
        try {
            // The code-source location gives the jar path when the class comes from a jar file.
            path = cls.getProtectionDomain().getCodeSource().getLocation().toURI().getSchemeSpecificPart();
        } catch (URISyntaxException e) {
            log.error("jar path get error {}", cls.getName());
        }
        // When the location is not a jar, isJar becomes false and path is replaced by the URI of
        // the directory holding the class, taken from its "." resource.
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

    /**
     * 获取对应cls所在jar路径
     */
    public static String calcPath(Class<?> clazz) {
        ClassLoader classLoader = clazz.getClassLoader();
        URL resource = classLoader.getResource(clazz.getName().replace('.', '/') + LoomConstant.CLASS_SUFFIX);
        if (Objects.nonNull(resource)) {
            String path = resource.getPath();
            String jarPath = path;
            if (jarPath.contains("!")) {
                jarPath = path.split("!")[0];
            }
            String jarFilePath = jarPath;
            if (jarPath.contains(":")) {
                int i = jarPath.indexOf(":");
                jarFilePath = jarPath.substring(i + 1);
            }
            File jarFile = new File(jarFilePath);
            return jarFile.getParentFile().getPath();
        } else {
            // Returns an empty string when the loader cannot find the class file.
            return "";
        }
    }

}
