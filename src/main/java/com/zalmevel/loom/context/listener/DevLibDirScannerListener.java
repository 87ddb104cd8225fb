/*
 * Once the application is ready, loads every .jar in the configured dev lib directory and watches
 * that directory so jars created or modified later are loaded too. onApplicationEvent does this
 * setup at most once, guarded by a volatile flag and a static lock, and not at all when the watch
 * setting is "n". A scheduled task polls the WatchService and passes each changed file to
 * dynamicLoadJar, which hands it to EcodeJarLoadHandler and logs the loaded classes.
 */
package com.zalmevel.loom.context.listener;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.sun.nio.file.SensitivityWatchEventModifier;
import com.zalmevel.loom.core.config.LoomConfig;
import com.zalmevel.loom.core.dynamic.handler.EcodeJarLoadHandler;
import com.zalmevel.loom.core.util.FileUtil;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * 初始化自动加载 Dev lib 下的jar(监听ecode中的开发目录变更)
 */
@Component
public class DevLibDirScannerListener implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger log = LoggerFactory.getLogger(DevLibDirScannerListener.class);

    @Autowired
    private LoomConfig loomConfig;

    @Autowired
    private EcodeJarLoadHandler jarLoadHandler;

    /**
     * Set inside the lock before setup is attempted, so a failed watch registration is not retried
     * on later events.
     */
    private volatile boolean hasInit = false;

    private static Object lock = new Object();

    /**
     * 动态加载jar包并且读取jar包中的class类
     **/
    private Map<String, Object> dynamicLoadJar(File jarFile) {
        // Missing paths and directories yield an empty map, as does any Exception or Error thrown
        // while loading, which is logged rather than propagated.
        if (jarFile.exists() == false || jarFile.isDirectory()) {
            return Maps.newHashMap();
        }
        try {
            //jar加载
            Map<String, Object> clsMap = jarLoadHandler.loadJar(jarFile.toPath());
            log.info("register class info => {}", JSON.toJSONString(clsMap));
            return clsMap;
        } catch (Exception | Error e) {
            log.error("err: ", e);
            return new HashMap<String, Object>();
        }
    }

    public Map<String, Object> scannerAllJar() {
        List<File> jarList = FileUtil.scanFileListByEnds(loomConfig.getDevLibDir(), ".jar");
        // Maps each jar's file name to the class map it loaded, which is empty for a jar that
        // failed.
        Map<String, Object> res = Maps.newHashMap();
        for (File jarFile : jarList) {
            res.put(jarFile.getName(), dynamicLoadJar(jarFile));
        }
        return res;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        // Unsynchronized fast path; the flag is checked again under the lock so two concurrent
        // events cannot both run the setup.
        if (hasInit || "n".equalsIgnoreCase(loomConfig.getDevLibDirWatch())) {
            return;
        }

        synchronized (lock) {
            if (hasInit) {
                return;
            }
            hasInit = true;
            log.info("start ecode dir watch at devlibdir: {}", loomConfig.getDevLibDir());

            // Setup errors are only logged; the scan of existing jars after this try runs either
            // way.
            try {
                WatchService watchService = FileSystems.getDefault().newWatchService();
                Path path = Paths.get(loomConfig.getDevLibDir());
                // The directory is created first because registering a missing path fails.
                path.toFile().mkdirs();
                // HIGH is a JDK-specific modifier that shortens the scan interval of polling-based
                // watch services.
                path.register(watchService, new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY}, SensitivityWatchEventModifier.HIGH);

                ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(3);
                // The first poll runs after 1000 ms, then every watchIntervalTime ms; a value that
                // is not a number, or that is zero, throws inside this try, so no watch runs,
                // though the full scan still does.
                threadPool.scheduleAtFixedRate(() -> {
                    // poll() does not block; when no key is pending, this run ends at once.
                    WatchKey watchKey = watchService.poll();
                    if (Objects.isNull(watchKey)) {
                        return;
                    }

                    List<WatchEvent<?>> events = watchKey.pollEvents();
                    for (WatchEvent<?> event : events) {
                        WatchEvent.Kind kind = event.kind();
                        Path pathName = (Path) event.context();

                        log.info("ecode dev lib change type => {}", kind.name());
                        switch (kind.name()) {
                            case ("ENTRY_MODIFY"):
                            case ("ENTRY_CREATE"):
                                log.info("new dev lib file => {}", pathName.getFileName());
                                //动态加载jar
                                File changeFile = new File(loomConfig.getDevLibDir() + "/" + pathName);
                                dynamicLoadJar(changeFile);
                                break;
                            case ("ENTRY_DELETE"):
                                log.info("todo delete jar: {}", pathName);
                                break;
                            default:
                                break;
                        }

                        // reset() lets the key queue and signal further events.
                        watchKey.reset();
                    }
                }, 1000, Long.parseLong(loomConfig.getWatchIntervalTime()), TimeUnit.MILLISECONDS);

            } catch (Exception e) {
                log.error("ecode register dir watch errror: " + e.getMessage());
                log.error("err: ", e);
            }

            //尝试加载所有jar
            scannerAllJar();
        }
    }
}
