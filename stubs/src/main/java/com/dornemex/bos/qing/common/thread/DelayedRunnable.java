package com.dornemex.bos.qing.common.thread;

/** Stand-in for the hosting platform: a task to run once after its delay. */
public interface DelayedRunnable extends Runnable {
    long getDelayTime();
}
