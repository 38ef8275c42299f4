/*
 * Records successfully started non-realtime commands so they can be found while they run. Locally
 * the command is cached under the executing user. Globally its JSON is stored under the task key,
 * and that key is added to a per-epoch key set kept in the global session. Only a start with
 * status 1 triggers either step; stops and failures are ignored.
 */
package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.session.IGlobalQingSession;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

import java.util.HashSet;
import java.util.Set;

/**
 * 非实时命令处理：会将命令信息放入本地缓存和全局会话
 */
public class NonRealtimeCmdPostHandler implements ICmdExecutePostHandler {
    /**
     * Fetched once when the class loads and shared with the subclasses, which write through the
     * same session.
     */
    public static final IGlobalQingSession globalQingSession = QingSessionUtil.getGlobalQingSessionImpl();

    @Override
    public void postHandleLocal(CmdRequest cmdRequest, CmdExecuteResponse response) {
        if (CmdAction.start == cmdRequest.getAction() && response.getStatus() ==1) {
            LocalRunningCmdCacher.getInstance().cacheCmd(cmdRequest.getExecuteUserId(), cmdRequest.getRuntimeCmd());
        }
    }

    @Override
    public void postHandleGlobal(CmdRequest cmdRequest, CmdExecuteResponse response) {
        if (CmdAction.start == cmdRequest.getAction() && response.getStatus() ==1) {
            String cmdTaskKey = cmdRequest.getCmdTaskKey();
            // The task key maps to the full command JSON and overwrites any earlier entry for the
            // same key.
            globalQingSession.set(cmdTaskKey, JsonUtil.encodeToString(cmdRequest.getRuntimeCmd()));
            this.refreshEpochCmdKeyCache(cmdTaskKey, true);
        }
    }

    protected void refreshEpochCmdKeyCache(String cmdTaskKey, boolean newAdd) {
        // The set key depends on the qing.profiler.epoch system property, so processes started
        // with different epoch values keep separate key sets.
        String epochCmdKey = CmdHelper.buildEpochCmdCacheKey(System.getProperty("qing.profiler.epoch"));
        refereshCmdKeySets(cmdTaskKey, newAdd, epochCmdKey);
    }

    /**
     * 按照cmdSetKey，获取全局会话中的命令key集合，加入或移除cmdTaskKey后重新设置到对应缓存中
     */
    private void refereshCmdKeySets(String cmdTaskKey, boolean newAdd, String cmdSetKey) {
        // Read, change and write back under a global lock on the set key, so concurrent updates
        // do not overwrite each other.
        ILock lock = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getLockerProvider().newGlobalLocker(cmdSetKey);
        lock.lock();
        try {
            String runningCmdKeys = globalQingSession.get(cmdSetKey);
            Set<String> allRunningCmdKeys = null;
            // With no stored set yet, an empty one is started. Adding a key that is already
            // present, or removing one that is absent, leaves the set unchanged, but it is still
            // written back.
            if (null == runningCmdKeys) {
                allRunningCmdKeys = new HashSet<String>();
            } else {
                allRunningCmdKeys = JsonUtil.decodeFromString(runningCmdKeys, HashSet.class);
            }
            if (newAdd) {
                allRunningCmdKeys.add(cmdTaskKey);
            } else {
                allRunningCmdKeys.remove(cmdTaskKey);
            }
            globalQingSession.set(cmdSetKey, JsonUtil.encodeToString(allRunningCmdKeys));
        } finally {
            lock.unlock();
        }
    }

}
