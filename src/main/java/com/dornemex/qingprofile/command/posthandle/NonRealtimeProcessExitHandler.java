/*
 * Runs when a non-realtime command's process ends. It logs the exit code with the request id and
 * command name, and drops the command from the executing user's local cache. For commands not
 * limited to a local stop, it moves the global session entry from the running task key to an ended
 * key built from request id and name.
 */
package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.common.CmdHelper;

/**
 * 非实时的进程关闭后处理: 清除本地缓存；非仅本地停止时，保存终止命令的结果并移除全局会话缓存
 */
public class NonRealtimeProcessExitHandler implements IProcessExitHandler {

    @Override
    public void handleProcessExit(String id, ArthasRuntimeCmd runtimeCmd, int exitStatus) {
        LogUtil.info("Qing-Profiler,cmd end,exitCode:" + exitStatus + ", from " + runtimeCmd.getRequestId() + "_"
                + runtimeCmd.getName());
        LocalRunningCmdCacher.getInstance().removeCache(id, runtimeCmd);
        if (!runtimeCmd.isOnlyStopLocal()) {
            //将命令放置在已结束命令的缓存中，这样轮询命令结果时，可以获得到最终结果
            String endedCmdTaskKey = CmdHelper.buildEndedCmdTaskKey(runtimeCmd.getRequestId(),
                    runtimeCmd.getName());
            // The ended entry is stored before the running one is removed, so a reader between the
            // two steps still finds the command under one of the keys.
            QingSessionUtil.getGlobalQingSessionImpl().set(endedCmdTaskKey, JsonUtil.encodeToString(runtimeCmd));

            //移除全局会话中，任务id对应命令实体缓存
            String cmdKey = CmdHelper.buildCmdTaskKey(runtimeCmd);
            QingSessionUtil.getGlobalQingSessionImpl().remove(cmdKey);
            LogUtil.info("QProfiler-> remove global nonrealtime runtimecmd data,mcacheKey:" + cmdKey);
        }
    }
}
