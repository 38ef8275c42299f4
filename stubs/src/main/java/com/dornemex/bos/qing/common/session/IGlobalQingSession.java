package com.dornemex.bos.qing.common.session;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;

import java.util.concurrent.TimeUnit;

/** Stand-in for the hosting platform: the cluster-wide key/value session. */
public interface IGlobalQingSession {
    String get(String key);

    void set(String key, String value);

    void set(String key, String value, long ttl, TimeUnit unit);

    void remove(String key);

    long incrBy(String key, long delta);

    String[] getSetValues(String setKey);

    void addToSet(String setKey, String value);

    void addToSet(String setKey, String[] values, long ttl, TimeUnit unit);

    void removeSetValue(String setKey, String... values);

    <T extends ISessionCacheable> T getCache(String key, Class<T> type);

    void setCache(ISessionCacheable value);
}
