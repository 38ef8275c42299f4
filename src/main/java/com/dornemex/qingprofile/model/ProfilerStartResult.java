/*
 * Holds the outcome of a profiler start and lets a caller block until that outcome is known.
 * setStarted records the flag and releases a one-shot latch, and waitStarted waits on that latch
 * for at most 30 seconds.
 */
package com.dornemex.qingprofile.model;

import com.dornemex.qingprofile.exception.ProfileException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProfilerStartResult {

    private boolean started = false;
    private Exception err;
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
        // The latch count is 1, so the first call releases every waiter. Later calls change the
        // flag but have no further effect on the latch.
        countDownLatch.countDown();
    }

    public Exception getErr() {
        return err;
    }

    public void setErr(Exception err) {
        // Does not release the latch, so an error must be followed by setStarted for waiters to
        // return early.
        this.err = err;
    }

    public void waitStarted() {
        try {
            boolean await = countDownLatch.await(30, TimeUnit.SECONDS);
            if (!await) {
                // On timeout only the error is set; started keeps its current value.
                err = new ProfileException("start profiler timeout");
            }
        } catch (InterruptedException e) {
            this.err = e;
            this.setStarted(false);
        }
    }

}
