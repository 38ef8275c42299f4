/*
 * Holds a session-cacheable list of per-server profiler configurations, stored under
 * PROFILE_SERVER_INFO_CACHE_KEY and searched or pruned by host. Decoding registers
 * ProfilerManager.ProfilerServersDecoder for ProfileServerConfigure, so list elements come back as
 * that type.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.common.ProfileConst;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfilerServerConfigs implements ISessionCacheable
{
    private List<ProfileServerConfigure> serverInfos;

    public ProfilerServerConfigs()
    {
        this.serverInfos = new ArrayList<>();
    }

    public List<ProfileServerConfigure> getServerInfos()
    {
        // Returns the live list, and ServerConfigRefresher appends to it directly before writing
        // the cache.
        return serverInfos;
    }

    public void setServerInfos(List<ProfileServerConfigure> serverInfos)
    {
        this.serverInfos = serverInfos;
    }

    public ProfileServerConfigure getServerConfig(String host) {
        for (ProfileServerConfigure configure : this.serverInfos) {
            // The first match wins. An entry with a null host throws NullPointerException here.
            if (configure.getHost().equals(host)) {
                return configure;
            }
        }
        return null;
    }

    /**
     * Removes every entry with the given host, not just the first.
     */
    public void removeConfig(String host) {
        Iterator<ProfileServerConfigure> iterator = serverInfos.iterator();
        while (iterator.hasNext()) {
            ProfileServerConfigure configure = iterator.next();
            if (configure.getHost().equals(host)) {
                iterator.remove();
            }
        }

    }

    @Override
    public String getCacheKey()
    {
        return ProfileConst.PROFILE_SERVER_INFO_CACHE_KEY;
    }

    @Override
    public String toJson()
    {
        return JsonUtil.encodeToString(this);
    }

    @Override
    public ISessionCacheable fromJson(String json)
    {
        JsonUtil.CustomJsonParser jsonParser = new JsonUtil.CustomJsonParser();
        jsonParser.addCustomDecoder(ProfileServerConfigure.class, new ProfilerManager.ProfilerServersDecoder(ProfileServerConfigure.class));
        return (ISessionCacheable) JsonUtil.decodeFromString(jsonParser, json, ProfilerServerConfigs.class);
    }

    @Override
    public int getTimeoutSeconds()
    {
        // 5000 * 60 = 300000 seconds, about 83 hours.
        return 5000 * 60;
    }

}
