// Stands in for the host platform's LocalRunnable: a task whose execute() may throw; a failure is
// logged, not passed to the pool.
package com.zalmevel.common.threadPool.entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LocalRunnable implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(LocalRunnable.class);

    public abstract void execute() throws Exception;

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            log.error("LocalRunnable execute error", e);
        }
    }
}
