/*
 * Appends a command to an already running non-realtime command under a fresh, throwaway client
 * identity, so it gets its own lifecycle separate from the original requester's client. It submits
 * the runtime command, waits for the future up to the command's timeout in seconds, and turns a
 * timeout or any other exception into an error response. The temporary client is removed from the
 * pool on every exit path.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.qingprofile.ProfilerClient;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResponseFuture;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 非实时命令start命令的追加执行：
 * <br>1.使用一个新的临时client提交命令，执行完毕后移除该client
 * <br>2.不允许追加的命令阻断处理，使用者需要了解同一个命令生命周期内，不能对同一个class,method做enhancer,例如：
 * first command: trace a.b.C main,second command: jad a.b.C main
 * <br>3.仅用于同一次非实时命令的追加trace操作,追加trace命令需要使用同一个命令的RuntimeCmd
 */
public class AppendEnhanceCmdExecutor implements CmdExecutor {

    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest){
        //追加命令使用一个新的用户标记一个新的后续生命周期
        String randomUser = UUID.randomUUID().toString();
        // The random UUID means the pool has no client for this user yet, so a new client is made
        // for this single call.
        ProfilerClient pc = ProfilerClientPool.newClientIfNotExist(randomUser);
        try {
            CmdResponseFuture future = pc.submitCmd(cmdRequest.getRuntimeCmd());
            return future.get(cmdRequest.getRuntimeCmd().getExecuteTimeOut(), TimeUnit.SECONDS);
        }catch (TimeoutException e) {
            return CmdHelper.buildCmdErrorResponse(
                    "cmd execute timeout", ErrorCode.CMD_TIMEOUT_ERROR, cmdRequest.getRuntimeCmd());
        }catch (Exception e) {
            return CmdHelper.buildCmdErrorResponse(
                    e.getMessage(), ErrorCode.CMD_SUBMIT_ERROR, cmdRequest.getRuntimeCmd());
        }finally {
            // Runs after both the success return and the error returns, so no temporary client
            // stays in the pool.
            ProfilerClientPool.remove(randomUser);
        }
    }
}
