/*
 * Maps each Arthas command to the handler run after it executes and to the handler run when its
 * process exits. Both tables are filled once in the static block and afterwards only read, so all
 * requests for the same command share one handler instance. A command missing from the
 * post-handler table gets a no-op handler, while a command missing from the exit table gets null.
 */
package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 主要用于处理命令执行后的事情：主要修改（参考几个继承自ICmdExecutePostHandler的类）：
 * 比如：修改待执行命令本地缓存和全局缓存、记录参与用户等。
 *
 */
public class CmdPostHandlerFactory {

    private static Map<ArthasCmd, ICmdExecutePostHandler> cmdExecutePostHandlerMap = new HashMap<ArthasCmd, ICmdExecutePostHandler>();

    private static Map<ArthasCmd, IProcessExitHandler> cmdProcessExitHandlerMap = new HashMap<ArthasCmd, IProcessExitHandler>();

    private static final ICmdExecutePostHandler NON_POST_HANDLER = new NonPostHandler();

    static {
        // dashboard, samplecpu and sqltrace use the global variant, which also accepts duplicate
        // starts and records participants. monitor, trace, watch and stack cache only successful
        // starts.
        cmdExecutePostHandlerMap.put(ArthasCmd.dashboard, new NonRealtimeGlobalCmdPostHandler());
        cmdExecutePostHandlerMap.put(ArthasCmd.samplecpu, new NonRealtimeGlobalCmdPostHandler());
        cmdExecutePostHandlerMap.put(ArthasCmd.async_profiler, new AsyncProfilerCmdPostHandler());
        cmdExecutePostHandlerMap.put(ArthasCmd.monitor, new NonRealtimeCmdPostHandler());
        cmdExecutePostHandlerMap.put(ArthasCmd.trace, new NonRealtimeCmdPostHandler());
        cmdExecutePostHandlerMap.put(ArthasCmd.watch, new NonRealtimeCmdPostHandler());
        cmdExecutePostHandlerMap.put(ArthasCmd.stack, new NonRealtimeCmdPostHandler());
        cmdExecutePostHandlerMap.put(ArthasCmd.heapdump, new HeapDumpPostHandler());
        cmdExecutePostHandlerMap.put(ArthasCmd.sqltrace, new NonRealtimeGlobalCmdPostHandler());

        cmdProcessExitHandlerMap.put(ArthasCmd.dashboard, new NonRealtimeProcessExitHandler());
        cmdProcessExitHandlerMap.put(ArthasCmd.samplecpu, new NonRealtimeProcessExitHandler());
        cmdProcessExitHandlerMap.put(ArthasCmd.monitor, new NonRealtimeProcessExitHandler());
        cmdProcessExitHandlerMap.put(ArthasCmd.trace, new NonRealtimeProcessExitHandler());
        cmdProcessExitHandlerMap.put(ArthasCmd.watch, new NonRealtimeProcessExitHandler());
        cmdProcessExitHandlerMap.put(ArthasCmd.stack, new NonRealtimeProcessExitHandler());
        // sqltrace's exit handler acts on one exit status only. async_profiler and heapdump have
        // no exit handler in this table.
        cmdProcessExitHandlerMap.put(ArthasCmd.sqltrace, new NonRealtimeCustomCmdProcessExitHandler());
    }

    public static IProcessExitHandler getProcessExitHandler(ArthasCmd cmd) {
        // Returns null for an unmapped command, so callers must check the result before using it.
        return cmdProcessExitHandlerMap.get(cmd);
    }

    public static ICmdExecutePostHandler getPostHandler(ArthasCmd cmd) {
        ICmdExecutePostHandler handler = cmdExecutePostHandlerMap.get(cmd);
        if (null == handler) {
            // Unmapped commands get the shared do-nothing handler instead of null, so callers can
            // invoke it without a check.
            return NON_POST_HANDLER;
        } else {
            return handler;
        }
    }


    private static class NonPostHandler implements ICmdExecutePostHandler {

        @Override
        public void postHandleLocal(CmdRequest request, CmdExecuteResponse response) {
        }

        @Override
        public void postHandleGlobal(CmdRequest request, CmdExecuteResponse response) {
        }

    }
}
