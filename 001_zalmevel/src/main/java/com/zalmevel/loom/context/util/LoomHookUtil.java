package com.zalmevel.loom.context.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ZipUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * What the hook runs share: the service name, the encoding of queued payloads, the hook switches.
 */
@Component
public class LoomHookUtil {

    public static String applicationName;

    @Value("${spring.application.name}")
    public void setApplicationName(String applicationName) {
        LoomHookUtil.applicationName = applicationName;
    }

    /**
     * gzip of the UTF-8 bytes, then Base64, as LoomHookLogUtil encodes a logStr.
     */
    public String encodeStr(String str) {
        return Base64.encode(ZipUtil.gzip(str, "UTF-8"));
    }
}
