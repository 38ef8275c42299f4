package com.dornemex.bos.qing.common.lock;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import redis.clients.jedis.params.SetParams;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Stand-in for the hosting platform: local locks live in this JVM, global locks in Redis (SET NX with an expiry). */
public class LockFactory {
    private static final long GLOBAL_LOCK_EXPIRE_MILLIS = TimeUnit.MINUTES.toMillis(15);
    private static final String RELEASE_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
    private static final Map<String, ReentrantLock> LOCAL_LOCKS = new ConcurrentHashMap<>();

    public static ILock createLocalLock(String name) {
        final ReentrantLock lock = LOCAL_LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
        return new ILock() {
            public void lock() {
                lock.lock();
            }

            public void unlock() {
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }

            public boolean tryLock() {
                return lock.tryLock();
            }

            public boolean tryLock(long timeoutMillis) {
                try {
                    return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        };
    }

    public static ILock createGlobalLock(final String name) {
        final String key = "qing.lock." + name;
        final String token = UUID.randomUUID().toString();
        return new ILock() {
            public void lock() {
                tryLock(Long.MAX_VALUE);
            }

            public void unlock() {
                QingSessionUtil.redis().eval(RELEASE_SCRIPT, Collections.singletonList(key), Collections.singletonList(token));
            }

            public boolean tryLock() {
                return "OK".equals(QingSessionUtil.redis().set(key, token, SetParams.setParams().nx().px(GLOBAL_LOCK_EXPIRE_MILLIS)));
            }

            public boolean tryLock(long timeoutMillis) {
                long deadline = System.currentTimeMillis() + Math.min(timeoutMillis, Long.MAX_VALUE / 2);
                while (!tryLock()) {
                    if (System.currentTimeMillis() >= deadline) {
                        return false;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
