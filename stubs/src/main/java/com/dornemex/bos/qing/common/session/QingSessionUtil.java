package com.dornemex.bos.qing.common.session;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Stand-in for the hosting platform: the global session on Redis (setting qing.redis.address, default localhost:6379). */
public class QingSessionUtil {
    private static JedisPooled redis;
    private static final IGlobalQingSession SESSION = new RedisGlobalQingSession();

    public static IGlobalQingSession getGlobalQingSessionImpl() {
        return SESSION;
    }

    /** The Redis client that the platform's session and global locks share. */
    public static synchronized JedisPooled redis() {
        if (null == redis) {
            redis = new JedisPooled(HostAndPort.from(System.getProperty("qing.redis.address", "localhost:6379")));
        }
        return redis;
    }

    private static class RedisGlobalQingSession implements IGlobalQingSession {
        public String get(String key) {
            return redis().get(key);
        }

        public void set(String key, String value) {
            redis().set(key, value);
        }

        public void set(String key, String value, long ttl, TimeUnit unit) {
            redis().psetex(key, unit.toMillis(ttl), value);
        }

        public void remove(String key) {
            redis().del(key);
        }

        public long incrBy(String key, long delta) {
            return redis().incrBy(key, delta);
        }

        public String[] getSetValues(String setKey) {
            Set<String> members = redis().smembers(setKey);
            return members.toArray(new String[0]);
        }

        public void addToSet(String setKey, String value) {
            redis().sadd(setKey, value);
        }

        public void addToSet(String setKey, String[] values, long ttl, TimeUnit unit) {
            redis().sadd(setKey, values);
            redis().pexpire(setKey, unit.toMillis(ttl));
        }

        public void removeSetValue(String setKey, String... values) {
            redis().srem(setKey, values);
        }

        public <T extends ISessionCacheable> T getCache(String key, Class<T> type) {
            String json = get(key);
            if (null == json) {
                return null;
            }
            try {
                return type.cast(type.getDeclaredConstructor().newInstance().fromJson(json));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can not rebuild " + type.getName(), e);
            }
        }

        public void setCache(ISessionCacheable value) {
            if (value.getTimeoutSeconds() > 0) {
                set(value.getCacheKey(), value.toJson(), value.getTimeoutSeconds(), TimeUnit.SECONDS);
            } else {
                set(value.getCacheKey(), value.toJson());
            }
        }
    }
}
