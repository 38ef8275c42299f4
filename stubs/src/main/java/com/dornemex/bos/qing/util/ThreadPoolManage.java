package com.dornemex.bos.qing.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for the hosting platform: the platform's shared thread pools. */
public class ThreadPoolManage {
    public enum QingThreadPoolName {
        QING_RUN_IN_BACKGROUND_HANDLER
    }

    private static final Map<QingThreadPoolName, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static void submit(QingThreadPoolName pool, Runnable task) {
        POOLS.computeIfAbsent(pool, p -> Executors.newCachedThreadPool(new NamedThreadFactory(p.name()))).submit(task);
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private final String namePrefix;
        private final AtomicInteger count = new AtomicInteger();

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, namePrefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
