/*
 * Sends a command to the server named in the request and returns a CmdExecuteResponse. An empty
 * address is refused. If the address equals this node's profiler address, the command runs here
 * through the executor that RealtimeCmdExecutorFactory picks for it. Otherwise the address must be
 * in the list from the strategy's server manager, and the whole request goes over
 * ProfilerEventRemoteExecutor. The reply is then turned back into a CmdExecuteResponse. The class
 * extends RealtimeCmdExecutor but overrides execute, so the parent's logic is used only if the
 * factory returns such an executor.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.command.executor.factory.CmdExecutorFactory;
import com.dornemex.qingprofile.command.executor.factory.RealtimeCmdExecutorFactory;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.distribute.socket.ProfilerEventRemoteExecutor;
import com.dornemex.qingprofile.event.model.ProfilerRpcRequest;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

import java.util.List;

public class PartialRealtimeCmdExecutor extends RealtimeCmdExecutor {
    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        String address = cmdRequest.getServerIp();
        // Null is checked before empty, and both are rejected here, because the equals call below
        // would fail on a null address.
        if (address == null || address.isEmpty()) {
            String errMsg = "server ip cannot be empty";
            return CmdHelper.buildCmdErrorResponse(errMsg, ErrorCode.CMD_SUBMIT_ERROR, cmdRequest.getRuntimeCmd());
        }
        // This is exact string equality, so an address that is not written exactly like the local
        // one takes the remote path.
        boolean isNeedExecuteLocal = address.equals(ProfilerManager.getLocalProfilerAddress());
        if (isNeedExecuteLocal) {
            CmdExecutorFactory cmdExecutorFactory = RealtimeCmdExecutorFactory.selectFactory(cmdRequest.getCmd());
            // The local case does not call super.execute. It hands the request to a new executor
            // chosen for this command, and passes the null and true arguments as they stand.
            CmdExecutor executor = cmdExecutorFactory.createCmdExecutor(null, cmdRequest.getCmd(), true);
            return executor.execute(cmdRequest);
        }

        ArthasRuntimeCmd runtimeCmd = cmdRequest.getRuntimeCmd();
        IProfilerServerMgr profilerServerMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getProfilerServerMgr();
        List<String> servers = profilerServerMgr.getAllProfilerAddress(true);
        // The server list is fetched on every call. An indexOf result of -1 means the address is
        // not listed, and the request is refused with CMD_SUBMIT_ERROR before any remote call is
        // made.
        if (servers.indexOf(address) == -1) {
            return CmdHelper.buildCmdErrorResponse("server not exists or not started", ErrorCode.CMD_SUBMIT_ERROR, runtimeCmd);
        }
        ProfilerEventRemoteExecutor eventRemoteExecutor = new ProfilerEventRemoteExecutor();
        // A new remote executor is built for each call. The full CmdRequest is wrapped, not just
        // its runtime command.
        ProfilerRpcResponse response = eventRemoteExecutor.executeOnRemote(address, new ProfilerRpcRequest(cmdRequest));
        return translateResponse(response, runtimeCmd);
    }

    //远程响应以JSON传递，若类型为CmdExecuteResponse则还原为该对象，否则将内容原样放入响应
    private CmdExecuteResponse translateResponse(ProfilerRpcResponse response, ArthasRuntimeCmd runtimeCmd) {
        String responseClassName = response.getResponseTypeClass();
        if (responseClassName.equals(CmdExecuteResponse.class.getName())) {
            // The parser is built from the runtime command's result class, so the nested result is
            // decoded into that type and not left as generic JSON.
            return JsonUtil.decodeFromString(CmdHelper.cmdResponseJsonParser(runtimeCmd.getResultClass()), response.getResponseContent(), CmdExecuteResponse.class);
        }
        CmdExecuteResponse cer = new CmdExecuteResponse();
        // Any other reply type gets status 0 and carries the raw content string. The stop, reset
        // and shutdown executors use status 1 on success.
        cer.setStatus(0);
        cer.setResponse(response.getResponseContent());
        return cer;
    }
}
