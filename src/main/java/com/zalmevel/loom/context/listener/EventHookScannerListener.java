/*
 * Hands hook registration off to LoomRegHookContainer.init once Spring Boot reports the
 * application ready, so hooks are gathered only after every bean exists.
 */
package com.zalmevel.loom.context.listener;

import com.zalmevel.loom.context.container.LoomRegHookContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * 主要用于扫描loom注册的hook
 */
@Component
public class EventHookScannerListener implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger log = LoggerFactory.getLogger(EventHookScannerListener.class);

    /**
     * Runs on every ApplicationReadyEvent; LoomRegHookContainer.init fills the container only once.
     */
    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {

        // The event argument goes unused; init is a static call that takes nothing from the event
        // or this listener.
        LoomRegHookContainer.init();
    }

}
