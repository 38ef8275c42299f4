/*
 * Runs a command on the profiler client obtained for the executing user, and waits for its result
 * for the command's own timeout in seconds. The result is then passed to the post-handler chosen
 * for the command before it is returned. A timeout or a failure while waiting becomes an error
 * response.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.qingprofile.ProfilerClient;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.command.posthandle.CmdPostHandlerFactory;
import com.dornemex.qingprofile.command.posthandle.ICmdExecutePostHandler;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResponseFuture;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RealtimeCmdExecutor implements CmdExecutor {

    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        ProfilerClient pc = ProfilerClientPool.newClientIfNotExist(cmdRequest.getExecuteUserId());
        // submitCmd sits outside the try, so an exception thrown while submitting reaches the
        // caller and is not turned into an error response.
        CmdResponseFuture future = pc.submitCmd(cmdRequest.getRuntimeCmd());
        try {
            // Blocks the calling thread. For example, a timeout of 30 waits at most 30 seconds.
            CmdExecuteResponse response = future.get(cmdRequest.getRuntimeCmd().getExecuteTimeOut(), TimeUnit.SECONDS);
            ICmdExecutePostHandler postHandler = CmdPostHandlerFactory.getPostHandler(cmdRequest.getCmd());
            // If the post-handler throws, the generic catch replaces the response that was already
            // received with a CMD_SUBMIT_ERROR response.
            postHandler.postHandleLocal(cmdRequest, response);
            return response;
        } catch (TimeoutException e) {
            return CmdHelper.buildCmdErrorResponse("cmd execute timeout", ErrorCode.CMD_TIMEOUT_ERROR, cmdRequest.getRuntimeCmd());
        } catch (Exception e) {
            return CmdHelper.buildCmdErrorResponse(e.getMessage(), ErrorCode.CMD_SUBMIT_ERROR, cmdRequest.getRuntimeCmd());
        }
    }
}
