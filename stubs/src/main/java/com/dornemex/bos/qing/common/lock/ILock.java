package com.dornemex.bos.qing.common.lock;

/** Stand-in for the hosting platform: a named lock; unlock() by a caller that does not hold it does nothing. */
public interface ILock {
    void lock();

    void unlock();

    boolean tryLock();

    boolean tryLock(long timeoutMillis);
}
