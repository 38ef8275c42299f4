/*
 * Keeps a session-cached record of profiler output files, grouped by command version. It tracks at
 * most two versions, and at most two files for each version. addNewFile records a file under the
 * local profiler address, using the key "address_originalFile", and maps that key to a second file
 * name. getQingFile looks a name up from any server address plus file name. getLastRecent returns
 * the mapped pairs for the newest version. The object round-trips through JsonUtil and expires
 * after one day.
 */
package com.dornemex.qingprofile.command.model;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.qingprofile.ProfilerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentAsyncProfilerFiles implements ISessionCacheable
{
    public static final String   CACHE_KEY = RecentAsyncProfilerFiles.class.getSimpleName();

    /**
     * One cap is shared by the version list and by each version's file list.
     */
    private static final int     MAX_RECENT_COUNT = 2;
    private Map<Long, List<String>> fileCache;
    private List<Long>              recentCmdVesions;
    private Map<String, String>     profileToQingFileMap;

    public RecentAsyncProfilerFiles()
    {
        this.fileCache = new HashMap<>();
        this.recentCmdVesions = new ArrayList<>();
        this.profileToQingFileMap = new HashMap<>();
    }

    public void addNewFile(long version, String originalFile, String qingFileName)
    {
        String localAddress = ProfilerManager.getLocalProfilerAddress();

        // A repeated version leaves the order unchanged. A third distinct version drops the
        // oldest: for example, [5, 6] plus 7 gives [6, 7].
        if (!this.recentCmdVesions.contains(version)) {
            this.recentCmdVesions.add(version);
            if (this.recentCmdVesions.size() > MAX_RECENT_COUNT) {
                this.recentCmdVesions.remove(0);
            }
        }
        List<String> localFileNames = this.fileCache.get(version);
        if (null == localFileNames) {
            localFileNames = new ArrayList<>();
            this.fileCache.put(version, localFileNames);
        }
        // Trimming happens before the add, so the list never exceeds two keys. A third file for
        // the same version drops the first one.
        if (localFileNames.size() == MAX_RECENT_COUNT) {
            localFileNames.remove(0);
        }
        // The key joins the local address and the file name with "_", the same format getQingFile
        // builds from a caller-supplied server address.
        String key = localAddress + "_" + originalFile;
        localFileNames.add(key);
        profileToQingFileMap.put(key, qingFileName);
    }

    /**
     * Returns null when no file was recorded for this address and file pair.
     */
    public String getQingFile(String servrIp, String orignalFile) {
        String key = servrIp + "_" + orignalFile;
        return this.profileToQingFileMap.get(key);
    }

    @Override
    public String getCacheKey()
    {
        return CACHE_KEY;
    }

    @Override
    public String toJson()
    {
        return JsonUtil.encodeToString(this);
    }

    @Override
    public ISessionCacheable fromJson(String json)
    {
        return JsonUtil.decodeFromString(json, this.getClass());
    }

    @Override
    public int getTimeoutSeconds() {
        // 86400 seconds, one day.
        return 60 * 60 * 24;
    }

    public Map<String, String> getLastRecent() {
        Map<String, String> result = new HashMap<>();
        if (this.recentCmdVesions.size() > 0) {
            // The newest version is the last element because addNewFile appends. addNewFile fills
            // fileCache for the same version, so the lookup below finds a list.
            long lastVersion = this.recentCmdVesions.get(this.recentCmdVesions.size() - 1);
            List<String> originalFiles = this.fileCache.get(lastVersion);
            for (String fileName : originalFiles) {
                // Only keys that still have a mapped name are copied into the result.
                if (this.profileToQingFileMap.containsKey(fileName)) {
                    result.put(fileName, this.profileToQingFileMap.get(fileName));
                }
            }
        }
        return result;
    }

}
