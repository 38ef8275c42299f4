package com.taobao.arthas.ext.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the profiler server: the hooks of submitted commands, by request id and command name. */
public class CmdProcessControlCache {
    private static final CmdProcessControlCache INSTANCE = new CmdProcessControlCache();
    private final Map<String, CommandProcessControl> hooks = new ConcurrentHashMap<>();

    public static CmdProcessControlCache getInstance() {
        return INSTANCE;
    }

    private static String key(String requestId, String cmdName) {
        return requestId + '\u0000' + cmdName;
    }

    public void addCmdHook(String requestId, String cmdName, CommandProcessControl control) {
        hooks.put(key(requestId, cmdName), control);
    }

    public CommandProcessControl getCmdHook(String requestId, String cmdName) {
        return hooks.get(key(requestId, cmdName));
    }

    public CommandProcessControl remove(String requestId, String cmdName) {
        return hooks.remove(key(requestId, cmdName));
    }
}
