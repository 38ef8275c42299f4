package com.dornemex.bos.qing.common.thread;

import com.dornemex.bos.qing.util.ThreadPoolManage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Stand-in for the hosting platform: the shared scheduler. */
public class GlobalScheduledExecutor {
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newScheduledThreadPool(2, new ThreadPoolManage.NamedThreadFactory("QingScheduled"));

    public static void schedule(DelayedRunnable task) {
        EXECUTOR.schedule(task, task.getDelayTime(), TimeUnit.MILLISECONDS);
    }
}
