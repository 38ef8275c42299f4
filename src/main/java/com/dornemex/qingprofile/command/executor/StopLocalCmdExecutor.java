/*
 * Stops a running command on this node through the executing user's profiler client, using one of
 * three paths. An async_profiler command has its params line replaced with "stop" and is
 * resubmitted. A custom runtime command is resubmitted with its stop flag set. Any other command
 * has its job killed, using the job id found in CmdProcessControlCache. The async and custom paths
 * report success even after a timeout or an error, and the kill path reports success even when no
 * job is found.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.qingprofile.ProfilerClient;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.command.model.CustomRuntimeCmd;
import com.dornemex.qingprofile.exception.CmdSubmitException;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResponseFuture;
import com.taobao.arthas.ext.control.CmdProcessControlCache;
import com.taobao.arthas.ext.control.CommandProcessControl;

import java.util.concurrent.TimeUnit;

public class StopLocalCmdExecutor implements CmdExecutor {

    @Override
    public CmdExecuteResponse execute(CmdRequest request) {
        ProfilerClient profilerClient = ProfilerClientPool.newClientIfNotExist(request.getExecuteUserId());
        ArthasRuntimeCmd cmd = request.getRuntimeCmd();
        // The async_profiler check comes first, so a CustomRuntimeCmd whose type is async_profiler
        // takes the async path.
        switch (cmd.getCmdType()) {
            case async_profiler:
                return stopAsyncProfilerCmd(profilerClient, cmd);
            default:
                if (isCustomCmd(cmd)) {
                    return stopCustomCmd(request, profilerClient);
                }
                return killCmdJob(request, profilerClient);
        }
    }

    private CmdExecuteResponse stopCustomCmd(CmdRequest request, ProfilerClient profilerClient) {
        CustomRuntimeCmd runtimeCmd = (CustomRuntimeCmd) request.getRuntimeCmd();
        //stop 停止一个自定义命令
        runtimeCmd.setStop(true);
        CmdResponseFuture future = profilerClient.submitCmd(runtimeCmd);
        //超时或异常时也视为停止成功
        try {
            // A result that arrives in time is returned unchanged, whatever status it carries.
            return future.get(runtimeCmd.getExecuteTimeOut(), TimeUnit.SECONDS);
        } catch (Exception e) {
            //do nothing
        }
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.appendResponseMsg("stop succeed:" + runtimeCmd.getName() + ",requestId:" + runtimeCmd.getRequestId());
        response.setStatus(1);
        return response;
    }

    private boolean isCustomCmd(ArthasRuntimeCmd runtimeCmd) {
        return runtimeCmd instanceof CustomRuntimeCmd;
    }

    /**
     * Protected, so subclasses can override how non-custom, non-async commands are stopped.
     */
    protected CmdExecuteResponse killCmdJob(CmdRequest cmdRequest, ProfilerClient profilerClient) {
        ArthasRuntimeCmd arthasRuntimeCmd = cmdRequest.getRuntimeCmd();
        // The lookup uses the request id together with the command's real name, not its display
        // name.
        CommandProcessControl control = CmdProcessControlCache.getInstance().getCmdHook(arthasRuntimeCmd.getRequestId(), arthasRuntimeCmd.getCmdRealname());
        if (control != null) {
            try {
                // For example, job id 12 gives the line "kill 12" followed by CR LF.
                String killJobCmd = "kill " + control.getJobId() + "\r\n";
                profilerClient.writeMsg(killJobCmd);
            } catch (CmdSubmitException e) {
                // If the kill line cannot be written, the job is cancelled directly through its
                // control instead.
                control.cancel(0);
            }
            //最多等待10秒就返回
            control.waitFinished(10L, TimeUnit.SECONDS);
        }
        // This success response is built whether or not a control was found.
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.appendResponseMsg("stop succeed:" + arthasRuntimeCmd.getName() + ",requestId:" + arthasRuntimeCmd.getRequestId());
        response.setStatus(1);
        return response;
    }


    protected CmdExecuteResponse stopAsyncProfilerCmd(ProfilerClient profilerClient, ArthasRuntimeCmd cmd) {
        // Overwrites the params line on the caller's command object, so its original parameters
        // are lost.
        cmd.setCmdParamsLine("stop");
        CmdResponseFuture future = profilerClient.submitCmd(cmd);
        try {
            return future.get(cmd.getExecuteTimeOut(), TimeUnit.SECONDS);
        } catch (Exception e) {
            //do nothing
        }
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.appendResponseMsg("stop succeed:" + cmd.getName() + ",requestId:" + cmd.getRequestId());
        response.setStatus(1);
        return response;
    }

}
