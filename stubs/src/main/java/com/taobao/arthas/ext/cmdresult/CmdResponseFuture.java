package com.taobao.arthas.ext.cmdresult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Stand-in for the profiler server: completed once by the command's answer. */
public class CmdResponseFuture implements Future<CmdExecuteResponse> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile CmdExecuteResponse response;

    public void setResponse(CmdExecuteResponse response) {
        this.response = response;
        done.countDown();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isDone() {
        return done.getCount() == 0;
    }

    public CmdExecuteResponse get() throws InterruptedException, ExecutionException {
        done.await();
        return response;
    }

    public CmdExecuteResponse get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("no answer in " + timeout + " " + unit);
        }
        return response;
    }
}
