/*
 * Starts a non-realtime command on this server and runs local post-handling on whatever response
 * comes back. A command already cached locally with the same version is refused as DUPLICATE_CMD,
 * which the distributed executor counts as success. A cached copy from a different version is
 * force-stopped before the new one runs. Submission goes through a per-user client, and a timeout
 * also triggers a local force-stop.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerClient;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.command.posthandle.CmdPostHandlerFactory;
import com.dornemex.qingprofile.command.posthandle.ICmdExecutePostHandler;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResponseFuture;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 非实时命令本地执行器。
 */
public class NonRealtimeCmdStartLocalExecutor implements CmdExecutor {

    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        String cmdTaskKey = cmdRequest.getCmdTaskKey();
        LogUtil.info("QProfiler->execute cmd local at server:"
                +ProfilerManager.getLocalProfilerAddress()+",cmd key:" + cmdTaskKey);
        CmdExecuteResponse response = doExecute(cmdRequest);

        ICmdExecutePostHandler postHandler = CmdPostHandlerFactory.getPostHandler(cmdRequest.getCmd());
        postHandler.postHandleLocal(cmdRequest, response);

        return response;
    }

    //非实时命令如果本地已经在执行同一版本，则不允许继续执行了
    protected CmdExecuteResponse doExecute(CmdRequest cmdRequest) {
        String cmdKey = cmdRequest.getCmdTaskKey();
        // The local cache is keyed by the same task key the request carries, so this finds any
        // earlier run of this command on this node.
        ArthasRuntimeCmd localCached = LocalRunningCmdCacher.getInstance().getCachedLocal(cmdKey);
        ArthasRuntimeCmd arthasRuntimeCmd = cmdRequest.getRuntimeCmd();
        if(null != localCached) {
            //同一个命令不允许在一次生命周期（同一版本）内重复执行
            if (localCached.getVersion() == arthasRuntimeCmd.getVersion()) {
                // Version equality is what decides a duplicate: for example, a cached version 3
                // and a requested version 3 is refused, while a cached 2 with a requested 3 stops
                // and restarts.
                return CmdHelper.buildCmdErrorResponse("cmd already running", ErrorCode.DUPLICATE_CMD,
                        arthasRuntimeCmd);
            } else {
                //不同周期时停止当前本地命令，再使用新的版本执行
                LogUtil.info("QProfiler-> different period cmd epoch,force stop current local and restart new ");
                // This stops with the requesting user, while the timeout path below stops with the
                // executing user.
                forceStop(cmdRequest.getRequestUser(), localCached);
            }
        }
        //按执行用户隔离不同用户之间的命令执行
        ProfilerClient pc = ProfilerClientPool.newClientIfNotExist(cmdRequest.getExecuteUserId());
        CmdResponseFuture future = pc.submitCmd(arthasRuntimeCmd);
        try {
            return future.get(arthasRuntimeCmd.getExecuteTimeOut(), TimeUnit.SECONDS);
        }catch (TimeoutException e) {
            //如果命令执行超时，则强制停止本次命令
            forceStop(cmdRequest.getExecuteUserId(), arthasRuntimeCmd);
            // The stop is attempted before the error is returned, so a timed-out command should
            // not keep running in the background.
            return CmdHelper.buildCmdErrorResponse(
                    "cmd execute timeout", ErrorCode.CMD_TIMEOUT_ERROR, arthasRuntimeCmd);
        }catch (Exception e) {
            return CmdHelper.buildCmdErrorResponse(
                    e.getMessage(), ErrorCode.CMD_SUBMIT_ERROR, arthasRuntimeCmd);
        }
    }

    private void forceStop(String userId, ArthasRuntimeCmd arthasRuntimeCmd) {
        //强制停止本地命令
        CmdExecutor stopExecutor = new StopLocalCmdExecutor();
        try {
            //只停止本地的命令
            arthasRuntimeCmd.setOnlyStopLocal(true);
            // setOnlyStopLocal changes the passed command object itself, so the caller's runtime
            // command stays flagged. Any failure in stopping is swallowed, and the caller goes on.
            CmdRequest stopRequest = CmdRequest.createStopRequest(userId, arthasRuntimeCmd);
            stopExecutor.execute(stopRequest);
        }catch (Exception e){
            //ignore error
        }
    }
}
