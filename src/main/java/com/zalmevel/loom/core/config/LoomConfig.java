package com.zalmevel.loom.core.config;

import com.google.common.collect.Maps;
import lombok.Data;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the dev lib dir: the folder whose seconddev jars are loaded at run time.
 */
@Data
@Component
public class LoomConfig {

    /**
     * Folder of the jars loaded at run time.
     */
    @Value("${loom.dev-lib.dir:${user.dir}/devLib}")
    private String devLibDir;

    /**
     * y: load the jars of the dev lib dir at start and watch it for new ones; n: neither.
     */
    @Value("${loom.dev-lib.watch:y}")
    private String devLibDirWatch;

    /**
     * Milliseconds between two looks at the watched dev lib dir.
     */
    @Value("${loom.dev-lib.watch-interval:3000}")
    private String watchIntervalTime;

    public Map<String, Object> toMap() {
        Map<String, Object> map = Maps.newLinkedHashMap();
        map.put("devLibDir", devLibDir);
        map.put("devLibDirWatch", devLibDirWatch);
        map.put("watchIntervalTime", watchIntervalTime);
        return map;
    }
}
