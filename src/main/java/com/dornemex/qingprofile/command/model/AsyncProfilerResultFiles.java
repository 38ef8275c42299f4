package com.dornemex.qingprofile.command.model;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;
import com.dornemex.bos.qing.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, in the session cache, the profiler output file names grouped by a long version, under the
 * class's simple name. The entry lasts 24*60*60 = 86400, which the comment there calls one day.
 * Encoding goes through JsonUtil; fromJson returns a newly decoded object and does not fill this
 * one.
 */
public class AsyncProfilerResultFiles implements ISessionCacheable {
    public static final String CACHE_KEY = AsyncProfilerResultFiles.class.getSimpleName();
    private Map<Long, List<String>> fileCache = new HashMap<Long, List<String>>();
    /**
     * Versions in first-seen order without repeats; the 3 is only an initial capacity, and nothing
     * here limits the size.
     */
    private List<Long> versions = new ArrayList<Long>(3);


    /**
     * Example: add(5,"a"), add(5,"b"), add(7,"c") gives fileCache {5:[a,b], 7:[c]} and versions
     * [5,7]. The same name added twice under one version is stored twice.
     */
    public void addNewFile(long version, String qingFileName) {
        List<String> localFileNames = fileCache.get(version);
        if (null == localFileNames) {
            localFileNames = new ArrayList<String>();
            fileCache.put(version, localFileNames);
        }
        localFileNames.add(qingFileName);
        if (!versions.contains(version)) {
            versions.add(version);
        }
    }

    @Override
    public String getCacheKey() {
        return CACHE_KEY;
    }

    @Override
    public String toJson() {
        return JsonUtil.encodeToString(this);
    }

    @Override
    public ISessionCacheable fromJson(String json) {
        return JsonUtil.decodeFromString(json, this.getClass());
    }

    @Override
    public int getTimeoutSeconds() {
        return 24 * 60 * 60;//一天
    }

    public Map<Long, List<String>> getFileCache() {
        return fileCache;
    }
}
