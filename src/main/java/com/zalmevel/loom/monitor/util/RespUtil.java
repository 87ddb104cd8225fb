/*
 * Writes servlet responses directly. respToJson serializes any object with fastjson into the body
 * as UTF-8 JSON. setFileName sets the content type and an attachment Content-Disposition header,
 * encoding the file name to suit the request's User-Agent.
 */
package com.zalmevel.loom.monitor.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes answers straight into the servlet response.
 */
public class RespUtil {

    public static void respToJson(Object data, HttpServletResponse response) throws IOException {
        // The content type is set before getWriter so that the writer is created with the UTF-8
        // charset.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(JSON.toJSONString(data));
    }

    /**
     * Marks the response as a download of fileName, encoded as the browser of the request expects.
     */
    public static void setFileName(HttpServletRequest request, HttpServletResponse response, String fileName,
                                   String contentType) throws IOException {
        // String.valueOf turns a missing header into "null", so a request without a User-Agent
        // takes the else branch.
        String userAgent = String.valueOf(request.getHeader("User-Agent")).toUpperCase();
        if (userAgent.contains("MSIE") || userAgent.contains("TRIDENT")) {
            fileName = URLEncoder.encode(fileName, "UTF-8");
        } else {
            fileName = new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        }
        response.setContentType(contentType);
        response.addHeader("Content-Disposition", "attachment;filename=" + fileName);
    }
}
