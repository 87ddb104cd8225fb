/*
 * Finds the file-system location a class was loaded from and derives the parent directory or file
 * name from it. It reads the class's protection domain and code source, and getJarFileByClazz is
 * the base the other two build on. Each of the three turns any failure into null or an empty
 * string instead of throwing. formatRegexPath separately prepares a path for use inside a regex
 * pattern.
 */
package com.zalmevel.loom.context.common.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

import javax.annotation.Nonnull;

public class PathUtil {

    /**
     * <P>格式化路径</P>
     * <p>转义路径中的正则特殊字符 $ ( )</p>
     */
    public static String formatRegexPath(@Nonnull String path) {
        // The $ is replaced first, and the later replacements add no $, so nothing is escaped
        // twice; for example a$(b) becomes a\$[(]b[)], which matches that text literally.
        return path
                .replace("$", "\\$")
                .replace("(", "[(]")
                .replace(")", "[)]");
    }

    /**
     *  <p>获取所在jar包的目录地址</p>
     *  <p>打包形式下获取的是所在jar包的目录, 在本地开发环境下获取的是class目录的上级目录</p>
     * @param clazz 所在jar包文件中的class
     * @return /base
     */
    public static File getJarParentFileByClazz(Class<?> clazz){
        try {
            File jarFile = getJarFileByClazz(clazz);
            // Null here means getJarFileByClazz caught an exception, so the parent lookup is
            // skipped rather than failing.
            if (jarFile == null){
                return null;
            }
            return jarFile.getParentFile();
        }catch (Exception e){
            return null;
        }
    }

    /**
     *  <p>获取所在jar包的名称</p>
     *  <p>打包形式下获取的是所在jar包的名称, 在本地开发环境下获取的是class目录名称</p>
     * @param clazz 所在jar包文件中的class
     * @return loom-context-common-0.0.1.jar
     */
    public static String getJarNameByClazz(Class<?> clazz){
        try {
            File jarFile = getJarFileByClazz(clazz);
            if (jarFile == null){
                return "";
            }
            return jarFile.getName();
        }catch (Exception e){
            return "";
        }
    }

    /**
     *  <p>获取所在jar包的地址</p>
     *  <p>打包形式下获取的是所在jar包的地址, 在本地开发环境下获取的是class目录地址</p>
     * @param clazz 所在jar包文件中的class
     * @return /base/loom-context-common-0.0.1.jar
     */
    public static File getJarFileByClazz(Class<?> clazz){
        try {
            ProtectionDomain protectionDomain = clazz.getProtectionDomain();
            // Classes loaded by the bootstrap loader have no code source, so the next line throws
            // a NullPointerException, which the catch turns into null.
            CodeSource codeSource = protectionDomain.getCodeSource();
            URL location = codeSource.getLocation();
            // decoded, so that a folder name with spaces or non-ASCII characters stays as it is
            String filePath = URLUtil.getDecodedPath(location);
            return FileUtil.newFile(filePath);
        }catch (Exception e){
            return null;
        }

    }

    public static void main(String[] args) {

    }

}
