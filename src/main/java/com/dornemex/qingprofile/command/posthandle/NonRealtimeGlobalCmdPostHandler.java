/*
 * Extends non-realtime handling for shared commands. A start that succeeded or was rejected as a
 * duplicate adds the requesting user to the command's participants and caches the command locally.
 * Globally it stores the command JSON and task key. Stop requests are not handled here.
 */
package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

/**
 * 类似于dashboard的命令本地处理和全局处理
 */
public class NonRealtimeGlobalCmdPostHandler extends NonRealtimeCmdPostHandler {
    @Override
    public void postHandleLocal(CmdRequest cmdRequest, CmdExecuteResponse response) {
        if (CmdAction.start == cmdRequest.getAction()) {
            //执行失败，就不添加到最新资源中
            if (response.getStatus() == 1 || response.getErrorCode() == ErrorCode.DUPLICATE_CMD) {
                // The user goes onto the runtime command object held by the request, so a later
                // serialisation of that object includes them.
                cmdRequest.getRuntimeCmd().getParticipateUsers().add(cmdRequest.getRequestUser());
                LocalRunningCmdCacher.getInstance().cacheCmd(cmdRequest.getExecuteUserId(), cmdRequest.getRuntimeCmd());
            }
        }
    }

    protected void syncToGlobalCache(ArthasRuntimeCmd cmd, String cmdTaskKey) {
        // Each call rewrites the whole entry, so the latest participant list replaces the stored
        // one.
        globalQingSession.set(cmdTaskKey, JsonUtil.encodeToString(cmd));
        this.refreshEpochCmdKeyCache(cmdTaskKey, true);
    }

    @Override
    public void postHandleGlobal(CmdRequest cmdRequest, CmdExecuteResponse response) {
        if (CmdAction.start == cmdRequest.getAction()) {
            if (response.getStatus() == 1 || response.getErrorCode() == ErrorCode.DUPLICATE_CMD) {
                ArthasRuntimeCmd runtimeCmd = cmdRequest.getRuntimeCmd();
                this.syncToGlobalCache(runtimeCmd, cmdRequest.getCmdTaskKey());
                LogUtil.info("QProfiler->cmd:" + cmdRequest.getCmd().name() + " refresh global cmd  participerter:" + runtimeCmd.getParticipateUsers());
            }
        }
    }

}
