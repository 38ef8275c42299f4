/*
 * Resets a running command job. The params line must hold exactly two space-separated tokens. The
 * first token, combined with the executing user id, gives a request id. That id and the second
 * token together look up the job's control in CmdProcessControlCache. If a control is found, the
 * command's name and the job id are written as one raw line to the user's profiler client, and
 * success is reported. Otherwise an error is returned.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.qingprofile.ProfilerClient;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.exception.CmdSubmitException;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.control.CmdProcessControlCache;
import com.taobao.arthas.ext.control.CommandProcessControl;

public class ResetCmdExecutor implements CmdExecutor {


    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        ProfilerClient profilerClient = ProfilerClientPool.newClientIfNotExist(cmdRequest.getExecuteUserId());
        ArthasRuntimeCmd arthasRuntimeCmd = cmdRequest.getRuntimeCmd();
        String paramsLine = arthasRuntimeCmd.getCmdParamsLine();
        // Splitting is on single spaces. "a  b" with two spaces gives three tokens and is
        // rejected. "a b " gives two tokens, because split drops trailing empty strings, so it
        // passes.
        String[] params = paramsLine.split(" ");
        if (params.length != 2) {
            return CmdHelper.buildCmdErrorResponse("invalid reset params", ErrorCode.CMD_SUBMIT_ERROR, arthasRuntimeCmd);
        }
        // The lookup uses the key that CmdHelper derives from the token and the user id, not the
        // raw token.
        String requestId = CmdHelper.rebuildRequestId(params[0], cmdRequest.getExecuteUserId());
        CommandProcessControl control = CmdProcessControlCache.getInstance().getCmdHook(requestId, params[1]);
        if (control != null) {
            try {
                // For a command name N and job id 7, the text written is "N 7" followed by CR LF.
                String resetJobCmd = arthasRuntimeCmd.getName() + " " + control.getJobId() + "\r\n";
                profilerClient.writeMsg(resetJobCmd);
                CmdExecuteResponse response = new CmdExecuteResponse();
                // Success is reported as soon as the write returns, without waiting for the job to
                // react. The message uses the runtime command's request id, not the first token.
                response.appendResponseMsg("reset " + " succeed:" + arthasRuntimeCmd.getName() + ",requestId:" + arthasRuntimeCmd.getRequestId());
                response.setStatus(1);
                return response;
            } catch (CmdSubmitException e) {
                return CmdHelper.buildCmdErrorResponse("reset failed,cmd :" + paramsLine, ErrorCode.CMD_SUBMIT_ERROR, arthasRuntimeCmd);
            }
        }
        // Reached whenever no control matches the rebuilt request id and second token.
        return CmdHelper.buildCmdErrorResponse("reset failed,cmd process not found:" + paramsLine, ErrorCode.CMD_SUBMIT_ERROR, arthasRuntimeCmd);
    }

}
