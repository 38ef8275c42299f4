/*
 * Passes the outcome of a profiler start to a thread blocked in waitStarted, through a one-shot
 * latch that setStarted releases.
 */
package com.dornemex.qingprofile.model;

import com.dornemex.qingprofile.exception.ProfilerException;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServerStartResult implements Serializable {
    private boolean started = false;
    private Throwable err;
    private transient CountDownLatch countDownLatch = new CountDownLatch(1);

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
        countDownLatch.countDown();
    }

    public Throwable getErr() {
        return err;
    }

    /**
     * setErr leaves the latch alone, so set the error before setStarted if a woken waiter must see
     * it.
     */
    public void setErr(Throwable err) {
        this.err = err;
    }

    public void waitStarted() {
        try {
            // Waits up to 30 seconds; on timeout err is set while started keeps its value.
            boolean await = this.countDownLatch.await(30, TimeUnit.SECONDS);
            if (!await) {
                this.err = new ProfilerException("start profiler timeout");
            }
        } catch (InterruptedException e) {
            this.err = e;
            setStarted(false);
        }
    }
}
