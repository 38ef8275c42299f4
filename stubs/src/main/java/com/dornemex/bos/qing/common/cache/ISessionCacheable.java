package com.dornemex.bos.qing.common.cache;

/** Stand-in for the hosting platform: an object the global session stores as JSON under its own key, with a TTL. */
public interface ISessionCacheable {
    String getCacheKey();

    String toJson();

    ISessionCacheable fromJson(String json);

    int getTimeoutSeconds();
}
