/*
 * Stops a non-realtime command on this server, with shared-ownership handling for global commands.
 * A global command stays running while other participants remain: the requester is removed and the
 * trimmed command is written back to the global session. Otherwise a missing local copy counts as
 * already stopped, and a present one is released by the parent stop executor, then post-handled
 * locally.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.command.posthandle.CmdPostHandlerFactory;
import com.dornemex.qingprofile.command.posthandle.ICmdExecutePostHandler;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

/**
 * 非实时命令停止本地命令。
 */
public class NonRealtimeCmdStopLocalExecutor extends StopLocalCmdExecutor{

    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        //获取请求中的命令
        ArthasRuntimeCmd cmd = cmdRequest.getRuntimeCmd();
        //全局命令先从参与者中去除当前用户
        if(cmd.isGlobalCmd()){
            // Removes from the request's own command object. Example: participants {u1, u2}, u1
            // stops, {u2} remains, and the command keeps running.
            cmd.getParticipateUsers().remove(cmdRequest.getRequestUser());
            if(cmd.getParticipateUsers().size() > 0){
                //remove自己后还有剩余的users,reset 全局global命令
                LogUtil.info("QProfiler->reset global cmd participaters:"+
                        cmd.getParticipateUsers()+",cmd:"+cmd.getName());
                String cmdKey = cmdRequest.getCmdTaskKey();
                // Saved under the task key with no expiry, so later requests see the smaller
                // participant list.
                QingSessionUtil.getGlobalQingSessionImpl().set(cmdKey, JsonUtil.encodeToString(cmd));
                //后续不需要关闭该命令了，直接返回处理结果
                CmdExecuteResponse response = new CmdExecuteResponse();
                response.setStatus(1);
                return response;
            }
        }

        ArthasRuntimeCmd local =
                LocalRunningCmdCacher.getInstance().getCachedLocal(cmdRequest.getCmdTaskKey());
        // Nothing running here is reported as success, so a stop sent to every node does not fail
        // on nodes without the command.
        if(null == local){
            CmdExecuteResponse response = new CmdExecuteResponse();
            response.setStatus(1);
            return response;
        }
        //触发本地执行命令的释放
        CmdExecuteResponse executeResponse = super.execute(cmdRequest);
        ICmdExecutePostHandler postHandler = CmdPostHandlerFactory.getPostHandler(cmdRequest.getCmd());
        postHandler.postHandleLocal(cmdRequest, executeResponse);
        return executeResponse;
    }
}
