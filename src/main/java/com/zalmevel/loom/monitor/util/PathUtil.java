/*
 * Joins path segments into one string that starts with a slash when any segment is given, putting
 * one slash between segments.
 */
package com.zalmevel.loom.monitor.util;

public class PathUtil {

    /**
     * 拼接path
     */
    public static String pathJoin(String... paths) {
        StringBuffer stringBuffer = new StringBuffer();
        for (String path : paths) {
            if (stringBuffer.length() == 0) {
                if (path.startsWith("/")) {
                    stringBuffer.append(path);
                } else {
                    stringBuffer.append("/").append(path);
                }
            } else if (stringBuffer.substring(stringBuffer.length() - 1).equals("/")) {
                if (path.startsWith("/")) {
                    stringBuffer.append(path.substring(1));
                } else {
                    stringBuffer.append(path);
                }
            } else {
                if (path.startsWith("/")) {
                    stringBuffer.append(path);
                } else {
                    stringBuffer.append("/").append(path);
                }
            }
        }
        // No segments gives an empty string, and a null segment throws NullPointerException.
        return stringBuffer.toString();
    }
}
