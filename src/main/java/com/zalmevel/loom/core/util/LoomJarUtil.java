/*
 * Reads and inspects jar files: it takes a flag attribute from the manifest, finds the folder of
 * the jar that holds a class, checks for `.java` entries, builds a tree of a jar's non-class
 * entries with Base64 file contents, and lists a folder's jars with an MD5 and validation results.
 * Each jar is opened in try-with-resources and closed before the method returns.
 * `parseJarResource` relies on `getJarFileItem` to turn each entry into a node, then links the
 * nodes into parent/child order. `getSecJarMaps` calls `jarResourceCheck` and `jarMFCheck` once
 * for each non-third-party jar.
 */
package com.zalmevel.loom.core.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.zalmevel.common.i18n.label.SystemEnv;
import com.zalmevel.loom.context.common.util.PathUtil;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.core.entity.JarFileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 二开 jar内文件信息工具类
 */
public class LoomJarUtil {
    private static final Logger log = LoggerFactory.getLogger(LoomJarUtil.class);
    // 约定标识
    private static final String ECODE_DEV_JAR_FLAG_KEY = "weaver-ecode-seconddev-id";

    /**
     * 根据SecJar路径获取约定标识ID
     * @param jarPath
     * @return: java.lang.String
     */
    public static String getDevJarFlagId(String jarPath) {
        // Any failure, such as an unreadable file or a jar with no manifest (whose null manifest
        // then throws), yields an empty string; a manifest without the attribute yields null.
        try (JarFile jarFileObj = new JarFile(jarPath)) {
            Manifest manifest = jarFileObj.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            return attributes.getValue(ECODE_DEV_JAR_FLAG_KEY);
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * jar包所在路径
     * @param clazz
     * @return java.lang.String
     */
    public static String getJarParentFilePathByClazz(Class<?> clazz) {
        String path = null;
        try {
            File file = getJarParentFileByClazz(clazz);
            if(file==null || !file.exists()){
                return null;
            }
            path = file.getPath();
            // Drops everything up to and including the first colon, so "C:\apps\lib" becomes
            // "\apps\lib" and "file:/opt/lib" becomes "/opt/lib".
            if(path.contains(":")){
                int i = path.indexOf(":");
                path = path.substring(i + 1);
            }
            log.info("getJarParentFilePathByClazz clazz:{} path:{}", clazz.getName(), path);
            return path;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * jar包所在文件夹
     * @param clazz
     * @return java.io.File
     */
    public static File getJarParentFileByClazz(Class<?> clazz) {
        try {
            // Gives the folder that holds the jar, or null when the jar cannot be found or any
            // exception occurs.
            File file = PathUtil.getJarFileByClazz(clazz);
            if(file==null || !file.exists()){
                return null;
            }
            return file.getParentFile();
        } catch (Exception e){
            return null;
        }
    }

    /**
     * 判断jar包内是否存在java资源文件
     * @param jarFile 安全asm jar包文件
     * @throws Exception
     */
    public static boolean checkSecJarHasRes(File jarFile) throws Exception {
        // Counts entries ending in JAVA_SUFFIX; the method returns true or throws and never
        // returns false.
        int javaFlag = 0;
        try (JarFile jar = new JarFile(jarFile)){
            Enumeration<JarEntry> entries = jar.entries();
            while(entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryPath = entry.getName();
                if(entryPath.endsWith(LoomConstant.JAVA_SUFFIX)){
                    javaFlag ++;
                }
            }
        }
        if(javaFlag == 0) {
            throw new Exception(SystemEnv.getHtmlLabelName(279286L, "jar包解析java资源文件失败,{0}中不存在java资源文件", Collections.singletonList(jarFile.getName())));
        }
        return javaFlag > 0;
    }

    /**
     * 解析jar包中文件及文件夹PATH
     * @param jarFile
     * @return JarFileItem
     **/
    public static JarFileItem parseJarResource(File jarFile) throws Exception {
        // The root node is built from the opened jar's path and the file's name and marked as a
        // directory, so every top-level entry hangs under it.
        JarFileItem jarFileItem = null;
        List<JarFileItem> filePathItemList = new ArrayList<>();
        int javaFlag = 0;
        try (JarFile jar = new JarFile(jarFile) ){
            String jarPath = jar.getName();
            String jarName = jarFile.getName();
            jarFileItem = new JarFileItem(jarPath, jarName, true);
            Enumeration<JarEntry> entries = jar.entries();
            Set<String> fileNames = new HashSet<>();
            while(entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryPath = entry.getName();
                // Class files, the manifest, anything whose path contains "META-INF/" and names
                // already seen are left out of the tree.
                if (entryPath.endsWith(LoomConstant.CLASS_SUFFIX)
                        || entryPath.endsWith("MANIFEST.MF")
                        || entryPath.contains("META-INF/")
                        || fileNames.contains(entryPath)) {
                    continue;
                }
                fileNames.add(entryPath);
                // java 源文件
                if(entryPath.endsWith(LoomConstant.JAVA_SUFFIX)){
                    javaFlag++;
                }
                // Directories become nodes named by their last segment; files become nodes that
                // carry their whole content Base64-encoded.
                filePathItemList.add(getJarFileItem(jar, entryPath, entry));
            }
        } catch (ZipException e){
            // Only a ZipException is turned into the "damaged jar" message; other I/O errors pass
            // through unchanged.
            throw new Exception(SystemEnv.getHtmlLabelName(280136L, "jar包文件[{0}]已损坏!", Collections.singletonList(jarFile.getName())));
        }
        if(javaFlag == 0){
            throw new Exception(SystemEnv.getHtmlLabelName(279286L, "jar包解析java资源文件失败,[{0}]中不存在java资源文件", Collections.singletonList(jarFile.getName())));
        }
        // The case-insensitive sort puts a directory ahead of the longer paths it prefixes, for
        // example "com/" before "com/a/".
        filePathItemList.sort((o1, o2) -> o1.getCurrentPath().compareToIgnoreCase(o2.getCurrentPath()));
        // 归并jar包文件树结构(工程-工程/文件)
        for (JarFileItem filePathItem : filePathItemList) {
            if(filePathItem.isDirectory()){
                String dirTrimPath = filePathItem.getCurrentPath();
                for (JarFileItem subFilePathItem : filePathItemList) {
                    String subPath = subFilePathItem.getCurrentPath();
                    String subName = subFilePathItem.getFileName();
                    // A node is a direct child when it has no parent yet and the path left over
                    // after the directory and its own name is at most one character. For directory
                    // "com/a/" (6 chars), "com/a/B.java" gives 12-(6+6)=0 and "com/a/b/" gives
                    // 8-(1+6)=1, so both are accepted; "com/a/b/C.java" gives 14-(6+6)=2 and is
                    // rejected.
                    if(StringUtils.isBlank(subFilePathItem.getParentPath())
                            && !subPath.equals(dirTrimPath)
                            && subPath.startsWith(dirTrimPath)
                            && (subPath.length() - (subName.length() + dirTrimPath.length()) <= 1)) {
                        // 子文件与夹 + 父级文件夹
                        subFilePathItem.setParentPath(dirTrimPath);
                        filePathItem.addChild(subFilePathItem);
                    }
                }
            }
            String currentPath = filePathItem.getCurrentPath();
            boolean isDirectory = filePathItem.isDirectory();
            if(isDirectory){
                // 兼容/xx/xx/
                currentPath = currentPath.substring(0, currentPath.length() - 1);
            }
            // After the trailing slash is removed, "com/" becomes "com" and contains no slash, so
            // it attaches to the root; a nested item attaches only through its own directory
            // entry.
            if(StringUtils.isBlank(filePathItem.getParentPath())
                && !currentPath.contains("/")) {
                jarFileItem.addChild(filePathItem);
            }
        }
        return jarFileItem;
    }

    /**
     * 解析JarFileItem
     * @param jar:
     * @param entryPath:
     * @param entry:
     * @return: JarFileItem
     */
    private static JarFileItem getJarFileItem(JarFile jar, String entryPath, JarEntry entry) throws IOException {
        JarFileItem filePathItem;
        if(entry.isDirectory()){
            // Drops the trailing slash and takes the last segment, so "com/a/" gives "a" and
            // "com/" gives "com" because lastIndexOf returns -1.
            String substring = entryPath.substring(0, entryPath.length() - 1);
            int i = substring.lastIndexOf("/");
            String dirName;
            if(i > 0){
                dirName = substring.substring(i + 1);
            } else {
                dirName = substring;
            }
            filePathItem = new JarFileItem(entryPath, dirName, true);
        } else {
            int i = entryPath.lastIndexOf("/");
            String subName = entryPath.substring(i + 1);
            InputStream inputStream = jar.getInputStream(entry);
            // Reads the whole entry into memory before encoding it, so large entries cost memory
            // in proportion to their size.
            String codeStr = Base64.encode(IoUtil.readBytes(inputStream));
            filePathItem = new JarFileItem(entryPath, subName, codeStr, false);
        }
        return filePathItem;
    }

    /**
     * 获取二开jar包信息列表
     * @param jarPathFile 二开Jar包文件路径
     * @param regex 过滤规则
     * @param isThirdJar 是否是第三方Jar
     * @return: java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.Object>>
     */
    public static Map<String, Map<String, Object>> getSecJarMaps(File jarPathFile, String regex, boolean isThirdJar) throws Exception {
        Map<String, Map<String, Object>> javaProjectList = new HashMap<>();
        // A null or non-directory argument returns an empty map.
        if (jarPathFile!= null && jarPathFile.isDirectory()) {
            // String.matches must match the whole file name. Names starting with "_devLib-" are
            // kept only when isThirdJar is true.
            File[] jarList = jarPathFile.listFiles(file -> !file.isDirectory()
                    && file.getName().matches(regex)
                    && (isThirdJar || !file.getName().startsWith("_devLib-")));
            if(jarList != null) {
                for(File file : jarList) {
                    // Empty files are skipped, so they never appear in the result.
                    if (null != file && file.exists() && file.length() > 0) {
                        Map<String, Object> temp = new HashMap<>();
                        String name = file.getName();
                        String path = file.getCanonicalPath();
                        // The MD5 is a hex digest of the file content, so it changes whenever the
                        // bytes change.
                        String jarMd5 = DigestUtil.md5Hex(file);
                        temp.put("name", name);
                        temp.put("path", path);
                        temp.put("lastModified", new Timestamp(file.lastModified()));
                        temp.put("jarMd5", jarMd5);
                        if(!isThirdJar) {
                            // 二开资源 jar包文件校验
                            temp.put("resourceCheck", String.valueOf(jarResourceCheck(file)));
                            temp.put("jarMFCheck", String.valueOf(jarMFCheck(file)));
                        }
                        // Keyed by file name alone; a later file with the same name would replace
                        // an earlier entry.
                        javaProjectList.put(name, temp);
                    }
                }
            }
        }
        return javaProjectList;
    }

    /**
     * 判断jar中是否存在ecode标识,存在则返回标识值,否则返回"false"
     * @param tempFile
     * @return
     */
    public static String jarMFCheck(File tempFile) {
        // A missing or blank attribute, or any error, which is logged, gives the string "false"
        // instead of a flag value.
        String exist = "false";
        try(JarFile jarFile = new JarFile(tempFile);) {
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            String devFlagId = attributes.getValue(ECODE_DEV_JAR_FLAG_KEY);
            if (StringUtils.isNotBlank(devFlagId)) {
                exist = devFlagId;
            }
        } catch (Exception e) {
            log.error("jar File jarMFCheck Error:", e);
        }
        return exist;
    }

    /**
     * jar资源文件验证(每个.class文件均有对应的.java文件)
     * @param tempFile
     * @return
     */
    public static boolean jarResourceCheck(File tempFile) {
        Set<String> javaClassNameList = new HashSet<>();
        Set<String> classClassNameList = new HashSet<>();
        try(JarFile jarFile = new JarFile(tempFile);) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while(entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String entryPath = entry.getName();
                // Paths containing "$", which covers inner and anonymous classes, are ignored on
                // both sides.
                if (entryPath.contains("$")) {
                    continue;
                }
                if(entryPath.endsWith(LoomConstant.CLASS_SUFFIX)) {
                    // Suffixes are stripped so that the pair can be compared, for example
                    // "com/a/B.class" needs "com/a/B.java".
                    classClassNameList.add(entryPath.substring(0, entryPath.length() - LoomConstant.CLASS_SUFFIX.length()));
                } else if(entryPath.endsWith(LoomConstant.JAVA_SUFFIX)) {
                    javaClassNameList.add(entryPath.substring(0, entryPath.length() - LoomConstant.JAVA_SUFFIX.length()));
                }
            }
        } catch (IOException e) {
            // After an I/O error the method still compares whatever names were collected before
            // the failure.
            log.error("jar File Create Error:", e);
        }
        // A jar with no qualifying class files fails the check, even when it has sources.
        return (!classClassNameList.isEmpty() && javaClassNameList.containsAll(classClassNameList));
    }

}
