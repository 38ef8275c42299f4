/*
 * Shared executor for profiler background tasks: 5 core threads and up to 10 in total, with extra
 * idle threads ended after 30 seconds.
 */
package com.dornemex.qingprofile.common;

import com.dornemex.bos.qing.util.ThreadPoolManage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class QProfilerThreadPool
{
    /**
     * A SynchronousQueue holds no waiting tasks. Once all 10 threads are busy, the default abort
     * policy makes submit throw RejectedExecutionException.
     */
    private static ExecutorService threadPool = new ThreadPoolExecutor(5, 10, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), new ThreadPoolManage.NamedThreadFactory("QingProfiler"));

    public static void submit(Runnable runnable) {
         threadPool.submit(runnable);
    }
}
