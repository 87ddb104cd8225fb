// Stands in for the host platform's shared thread pool.
package com.zalmevel.common.threadPool;

import com.zalmevel.common.threadPool.entity.LocalRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtil {

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), runnable -> {
                Thread thread = new Thread(runnable, "loom-pool-" + THREAD_NO.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    public static void execute(LocalRunnable runnable) {
        POOL.execute(runnable);
    }
}
