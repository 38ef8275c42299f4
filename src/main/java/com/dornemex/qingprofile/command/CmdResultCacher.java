/*
 * Keeps command results in the global Qing session store under a key built from server address and
 * command, and picks per command how a new result is stored: REPLACE overwrites one stored result,
 * APPEND adds it to a stored list. cacheResult dispatches through the strategy map to
 * ResultReplacer or ResultAppender, and getCmdResult decodes what is stored. For appended lists,
 * an in-memory map of read stamps per key is shared by reading and appending. Reads skip results
 * already marked as read, and appends drop them before storing, so the stored list shrinks as
 * readers mark results. Stored values expire after 30 seconds, and removeCmdResultCache clears
 * both the stored value and the read stamps.
 */
package com.dornemex.qingprofile.command;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.ListCmdResult;
import com.dornemex.qingprofile.common.CacheStrategy;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.interfaces.ICmdResultCache;
import com.taobao.arthas.ext.cmdresult.CmdResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Desc : 策略模式 APPEND:追加 REPLACE:替换
 *
 */
public class CmdResultCacher implements ICmdResultCache {

    private static final CmdResultCacher intance = new CmdResultCacher();

    /**
     * Per cache key, the stamps of appended results already returned by a read with markDeleted
     * set; this lives only in this JVM, not in the session store.
     */
    private Map<String, Set<Long>> cmdResultVersionVisited = new HashMap<>();

    /**
     * Filled once in the constructor; a strategy with no entry here makes cacheResult store
     * nothing.
     */
    private Map<CacheStrategy, ResultCacher> resultCacheMap =new HashMap<>();

    private CmdResultCacher() {
        resultCacheMap.put(CacheStrategy.APPEND, new ResultAppender());
        resultCacheMap.put(CacheStrategy.REPLACE, new ResultReplacer());
    }

    public static CmdResultCacher getInstance() {
        return intance;
    }

    /**
     * Not synchronized itself: APPEND goes through synchronized appendResult, while REPLACE writes
     * directly. The key uses the result's source, so a later getCmdResult with that server address
     * finds it.
     */
    public void cacheResult(CmdResult cr, ArthasRuntimeCmd cmd) {
        CacheData data = new CacheData();
        data.cacheStrategy = cmd.getCmdModel().getCacheStrategy();
        data.cmdResult = cr;
        data.resultClass = cmd.getResultClass();

        data.key = CmdHelper.getCacheKey(cr.getSource(), cmd);
        ResultCacher cacher = resultCacheMap.get(data.cacheStrategy);
        if (null != cacher) {
            cacher.cacheResult(data);
        }
    }

    @Override
    public synchronized ListCmdResult getCmdResult(String serverIp,ArthasRuntimeCmd cmd,boolean markDeleted) {
        String key = CmdHelper.getCacheKey(serverIp, cmd);
        String value = QingSessionUtil.getGlobalQingSessionImpl().get(key);
        if (null == value) {
            return new ListCmdResult();
        }
        ListCmdResult results = new ListCmdResult();
        // A REPLACE value holds one encoded result, not a list, so it is decoded with the
        // command's own result class and no read stamps are tracked.
        if (cmd.getCmdModel().getCacheStrategy() == CacheStrategy.REPLACE) {
            results.addResult((CmdResult) JsonUtil.decodeFromString(value, cmd.getResultClass()));
            return results;
        }
        ListCmdResult cmdResultList =
                JsonUtil.decodeFromString(CmdHelper.cmdResultListJsonParser(cmd.getResultClass()), value, ListCmdResult.class);
        Set<Long> versionVisisted = cmdResultVersionVisited.get(key);
        if (null == versionVisisted) {
            // On the first read of a key a fresh set is made; it is stored below even if nothing
            // was marked.
            versionVisisted = new HashSet<>();
        }
        for (CmdResult cr : cmdResultList.getCmdResults()) {
            if (versionVisisted.contains(cr.getStamp())) {
                continue;
            }
            results.addResult(cr);
            // Example: stored stamps 1, 2, 3 with 2 already visited returns 1 and 3; with
            // markDeleted they are recorded, so the next read skips them and the next append
            // removes them from the store.
            if (markDeleted) {
                versionVisisted.add(cr.getStamp());
            }
        }
        cmdResultVersionVisited.put(key, versionVisisted);
        return results;
    }

    @Override
    public void clearCache(String serverIp ,ArthasRuntimeCmd arthasCmd) {
        removeCmdResultCache(serverIp, arthasCmd);
    }

    /**
     * Read-modify-write of the stored list; it shares the instance lock with getCmdResult and
     * removeCmdResultCache, so marking and pruning do not interleave with an append.
     */
    protected synchronized  void appendResult(CmdResult cmdResult, String key, Class resultClass) {
        String value = QingSessionUtil.getGlobalQingSessionImpl().get(key);
        ListCmdResult cmdResultList = null;
        // 空列表，直接添加
        if (null == value) {
            cmdResultList =new ListCmdResult();
        } else {
            cmdResultList =
                    JsonUtil.decodeFromString(CmdHelper.cmdResultListJsonParser(resultClass), value,
                            ListCmdResult.class);
        }
        // 移除已被读取过的结果，只保留未读取的结果
        removeVisited(key, cmdResultList);
        cmdResultList.addResult(cmdResult);
        // Each append rewrites the whole list and resets its 30-second expiry.
        QingSessionUtil.getGlobalQingSessionImpl().set(key, JsonUtil.encodeToString(cmdResultList), 30, TimeUnit.SECONDS);
    }

    private void removeVisited(String key, ListCmdResult cmdResultList) {
        Set<Long> visitedVersion = cmdResultVersionVisited.get(key);
        if (null != visitedVersion) {
            Iterator<CmdResult> iterator = cmdResultList.getCmdResults().iterator();
            while (iterator.hasNext()) {
                CmdResult cr = iterator.next();
                if (visitedVersion.contains(cr.getStamp())) {
                    iterator.remove();
                }
            }
        }
    }

    private interface ResultCacher {
        void cacheResult(CacheData data);
    }

    private static class CacheData {
        private CmdResult cmdResult;
        private CacheStrategy cacheStrategy;
        private Class resultClass;
        private String key;
    }

    private static class ResultReplacer implements ResultCacher {
        @Override
        public void cacheResult(CacheData cacheData) {
            CmdResult cmdResult = cacheData.cmdResult;
            QingSessionUtil.getGlobalQingSessionImpl().set(cacheData.key, JsonUtil.encodeToString(cmdResult), 30, TimeUnit.SECONDS);
        }
    }

    /**
     * Non-static because it calls the outer instance's appendResult, which uses the shared
     * read-stamp map; ResultReplacer needs no outer state.
     */
    private class ResultAppender implements ResultCacher {
        @Override
        public void cacheResult(CacheData data) {
            CmdResult cmdResult = data.cmdResult;
            appendResult(cmdResult, data.key, data.resultClass);
        }
    }

    public synchronized void removeCmdResultCache(String source,ArthasRuntimeCmd runtimeCmd) {
        String key = CmdHelper.getCacheKey(source, runtimeCmd);
        QingSessionUtil.getGlobalQingSessionImpl().remove(key);
        // Stamps are cleared too, so they are not applied to results cached later under the same
        // key.
        cmdResultVersionVisited.remove(key);
    }

}
