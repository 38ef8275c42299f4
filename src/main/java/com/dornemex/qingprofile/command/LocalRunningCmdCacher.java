/*
 * Singleton registry of commands running on this node, indexed two ways: user to a set of command
 * task keys, and task key to the command. cacheCmd and removeCache update both maps under the
 * instance lock. Readers return new sets, so callers can iterate while the maps change. A task key
 * shared by two users maps to one command, and removing it for one user drops it from the
 * key-to-command map for both.
 */
package com.dornemex.qingprofile.command;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.common.CmdHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Desc : arthas 命令缓存的地方，这里缓存的命令是某一个节点本地执行的命令
 */
public class LocalRunningCmdCacher {
    private static LocalRunningCmdCacher instance = new LocalRunningCmdCacher();

    /**
     * A user entry is removed once its set is empty, so any present set holds at least one key.
     */
    private Map<String, Set<String>> allUserRunningCmdKeys = new HashMap<>();

    private Map<String, ArthasRuntimeCmd> totalRunningCmds = new HashMap<>();

    public static LocalRunningCmdCacher getInstance() {
        return instance;
    }

    public synchronized void cacheCmd(String executeUser, ArthasRuntimeCmd runtimeCmd) {
        String cmdKey = CmdHelper.buildCmdTaskKey(runtimeCmd);
        LogUtil.info("QProfiler->cache cmd local:" + cmdKey);
        Set<String> userRunningCmdKeys = allUserRunningCmdKeys.get(executeUser);
        if (null == userRunningCmdKeys) {
            userRunningCmdKeys = new HashSet<>();
            allUserRunningCmdKeys.put(executeUser, userRunningCmdKeys);
        }
        userRunningCmdKeys.add(cmdKey);
        // A second command with the same task key replaces the first for every user holding that
        // key.
        totalRunningCmds.put(cmdKey, runtimeCmd);
    }

    public synchronized void removeCache(String userId, ArthasRuntimeCmd runtimeCmd) {
        String cmdKey = CmdHelper.buildCmdTaskKey(runtimeCmd);
        LogUtil.info("QProfiler->remove cmd local:" + cmdKey);
        if (allUserRunningCmdKeys.containsKey(userId)) {
            Set<String> userRunningCmdKeys = allUserRunningCmdKeys.get(userId);
            userRunningCmdKeys.remove(cmdKey);
            if (userRunningCmdKeys.isEmpty()) {
                allUserRunningCmdKeys.remove(userId);
            }
        }
        // Removed from the global map even when userId had no entry.
        totalRunningCmds.remove(cmdKey);
    }

    public synchronized ArthasRuntimeCmd getCachedLocal(String cmdKey) {
        return totalRunningCmds.get(cmdKey);
    }

    public synchronized Set<String> getRunningCmdKeys(String userId) {
        Set<String> copy = new HashSet<>();
        Set<String> cached = allUserRunningCmdKeys.get(userId);
        if (null == cached) {
            return copy;
        }
        copy.addAll(cached);
        return copy;
    }

    public synchronized Set<ArthasRuntimeCmd> getUserRunningCmds(String userId) {
        Set<ArthasRuntimeCmd> runningCmds = new HashSet<>();
        Set<String> cached = allUserRunningCmdKeys.get(userId);
        if (null == cached) {
            return runningCmds;
        }
        // Keys whose command was already removed through another user are skipped.
        for (String key : cached) {
            ArthasRuntimeCmd cmd = totalRunningCmds.get(key);
            if (null != cmd) {
                runningCmds.add(cmd);
            }
        }
        return runningCmds;
    }

}
