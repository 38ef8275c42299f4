/*
 * Process-wide gate that counts request submissions in progress and lets a closer wait until they
 * finish. require admits a caller and increments the counter unless the gate is closed. release
 * decrements the counter and signals waiters when it reaches zero. closePermission shuts the gate
 * and then waits for the counter to reach zero, and openPermission reopens the gate and resets the
 * counter. All of this state is guarded by one ReentrantLock.
 */
package com.dornemex.qingprofile.common;

import com.dornemex.bos.qing.util.LogUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RequestSubmitPermission {

    /**
     * Eagerly created singleton, so every caller shares one counter and one gate.
     */
    private static RequestSubmitPermission instance = new RequestSubmitPermission();

    private ReentrantLock lock = new ReentrantLock();

    private Condition noSubmitterCondition = lock.newCondition();

    private int submitCounter = 0;

    private boolean permissionClosed = false;

    public static RequestSubmitPermission getInstance() {
        return instance;
    }

    public void openPermission() {
        try {
            lock.lock();
            permissionClosed = false;
            submitCounter = 0;
        } catch (Exception e) {
            LogUtil.error("", e);
        } finally {
            lock.unlock();
        }
    }

    public void closePermission() {
        try {
            lock.lock();
            permissionClosed = true;
            boolean isDebugEnabled = LogUtil.isDebugEnabled();
            // The loop re-checks the counter after each wait. A 30-second timeout therefore only
            // logs and waits again, and only a counter of zero or an exception ends the loop.
            while (submitCounter > 0) {
                LogUtil.info("wait other request  finished");
                boolean await = noSubmitterCondition.await(30, TimeUnit.SECONDS);
                if (isDebugEnabled) {
                    LogUtil.debug("RequestSubmitPermission noSubmitterCondition await : " + await);
                }
                //30 seconds timeout
            }
        } catch (Exception e) {
            // Restores the interrupt flag so that callers can still see the interruption.
            // Permission stays closed even though waiting stopped early.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LogUtil.error("", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Once closed, new callers are refused without blocking. A true result must later be matched
     * by exactly one release.
     */
    public boolean require() {
        try {
            lock.lock();
            if (permissionClosed) {
                return false;
            }
            submitCounter++;
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The final release that brings the counter to zero wakes the waiting closePermission caller.
     */
    public void release() {
        try {
            lock.lock();
            submitCounter--;
            if (submitCounter == 0) {
                noSubmitterCondition.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }
}
