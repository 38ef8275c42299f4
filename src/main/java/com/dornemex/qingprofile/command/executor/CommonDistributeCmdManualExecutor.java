/*
 * Runs a manually triggered command across the cluster under a global lock keyed by request id and
 * command name, so a second identical request is refused with status 0 instead of waiting. When
 * the cluster is only this server, it runs locally. Otherwise it runs on this node first if
 * listed, then sends the request to every other address over RPC. It collects each node's attach
 * into a composite result. If any remote node fails with an error other than DUPLICATE_CMD, start
 * commands already accepted are stopped again and the failure is returned. Global post-handling
 * runs only on the success paths.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.executor.factory.NonRealtimeCmdExecutorFactory;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.command.posthandle.CmdPostHandlerFactory;
import com.dornemex.qingprofile.command.posthandle.ICmdExecutePostHandler;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.distribute.socket.ProfilerEventRemoteExecutor;
import com.dornemex.qingprofile.event.model.ProfilerRpcRequest;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.dornemex.qingprofile.interfaces.IProfilerLockerProvider;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.cmdresult.CompositeCmdResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 分布式执行命令，这里指手动触发分布式命令执行
 * <br>命令在本机（如果本机在集群地址中）和集群其他服务器上执行，
 * 有服务器执行失败时，对已提交成功的start命令执行stop回滚，并返回失败结果
 */
public class CommonDistributeCmdManualExecutor implements CmdExecutor {

    //本地执行实际命令的执行器对象
    protected CmdExecutor realExecutor;

    /**
     * Supplies the cluster address list, and is read once in the constructor.
     */
    private IProfilerServerMgr serverMgr;

    //集群所有地址
    private List<String> allServerIps;

    public CommonDistributeCmdManualExecutor(CmdExecutor realExecutor) {
        serverMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getProfilerServerMgr();
        this.realExecutor = realExecutor;
        // Snapshot taken at construction, so servers added or removed later are not seen by this
        // executor instance.
        allServerIps = serverMgr.getAllProfilerAddress(false);
    }

    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        return syncExecute(cmdRequest);
    }

    /**
     * 同步执行分布式命令，使用命令key加全局锁，如果有相同命令key的命令正在执行，直接返回失败
     */
    protected CmdExecuteResponse syncExecute(CmdRequest cmdRequest){
        IProfilerLockerProvider lockerProvider = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getLockerProvider();

        // Same request id plus command name gives the same key, and therefore the same global
        // lock, on every node that tries it.
        String cmdTaskKey = CmdHelper.buildCmdTaskKey(cmdRequest.getRequestId(), cmdRequest.getCmd().name());
        ILock locker = lockerProvider.newGlobalLocker(cmdTaskKey);
        boolean succeed = false;
        try {
            succeed = locker.tryLock();
            // A busy lock is reported as status 0 with a message, not as an exception, and nothing
            // is unlocked later because succeed stays false.
            if(!succeed) {
                CmdExecuteResponse response = new CmdExecuteResponse();
                response.setStatus(0);
                response.setResponse("current cmd is running ,please try later");
                response.setRequestId(cmdRequest.getRequestId());
                response.setSource(ProfilerManager.getLocalProfilerAddress());
                return response;
            }
            //只有本机一台服务器时直接本地执行
            if(allServerIps.size() == 1 && includeMe()){
                return executeLocal(cmdRequest);
            }else {
                return executeDistribute(cmdRequest);
            }
        }catch (Exception e){
            // Exceptions thrown by either path become a submit error. The lock is still released
            // in finally.
            return CmdHelper.buildCmdErrorResponse("cmd execute error:" + e.getMessage(),
                    ErrorCode.CMD_SUBMIT_ERROR, cmdRequest.getRuntimeCmd());
        }finally {
            // Unlocks only a lock this call acquired.
            if (succeed) {
                locker.unlock();
            }
        }
    }

    protected boolean includeMe() {
        return allServerIps.contains(ProfilerManager.getLocalProfilerAddress());
    }

    private CmdExecuteResponse translateResponse(ProfilerRpcResponse response, ArthasRuntimeCmd runtimeCmd){
        String responseClassName = response.getResponseTypeClass();
        // Only a payload typed as CmdExecuteResponse is decoded, using a parser built from the
        // command's result class. Any other type is treated as a failure, with status 0 and the
        // RPC error text.
        if(responseClassName.equals(CmdExecuteResponse.class.getName())){
            return JsonUtil.decodeFromString(CmdHelper.cmdResponseJsonParser(runtimeCmd.getResultClass()),
                    response.getResponseContent(), CmdExecuteResponse.class);
        } else{
            //这里一般就是error response
            CmdExecuteResponse cer = new CmdExecuteResponse();
            cer.setStatus(0);
            cer.setResponse(response.getErrInfo());
            return cer;
        }
    }

    protected Set<String> getTargets(){
        //all ip list except myself
        Set<String> targets = new HashSet<String>();
        targets.addAll(allServerIps);
        // The HashSet also drops duplicate addresses, so a server listed twice gets one RPC.
        targets.remove(ProfilerManager.getLocalProfilerAddress());
        return targets;
    }

    protected CmdExecuteResponse executeLocal(CmdRequest cmdRequest){
        CmdExecuteResponse response = realExecutor.execute(cmdRequest);
        ICmdExecutePostHandler postHandler = CmdPostHandlerFactory.getPostHandler(cmdRequest.getCmd());
        // The single-node path still runs global post-handling, the same as the
        // all-servers-succeeded path.
        postHandler.postHandleGlobal(cmdRequest, response);
        return response;
    }

    protected CmdExecuteResponse executeDistribute(CmdRequest cmdRequest){
        Set<String> succeedExecuteNodeIps = new HashSet<String>();
        List<CmdResult> attachList = new ArrayList<CmdResult>();
        //如果本身也是在targets中，执行本地命令
        if(includeMe()) {
            CmdExecuteResponse cmdResponse = realExecutor.execute(cmdRequest);
            // A local failure returns at once, before any remote call, so there is nothing to roll
            // back. Unlike the remote loop, a local DUPLICATE_CMD also ends the run here.
            if(cmdResponse.getStatus() == 0){
                return cmdResponse;
            }
            CmdResult cmdResult = cmdResponse.getAttach();
            if(null != cmdResult){
                attachList.add(cmdResult);
            }
            // The local node is recorded by the response's source address. Rollback compares this
            // with the local address to decide whether it stops locally or over RPC.
            succeedExecuteNodeIps.add(cmdResponse.getSource());
        }
        ProfilerEventRemoteExecutor profilerEventRemoteExecutor = new
                ProfilerEventRemoteExecutor();

        //all ip list except myself
        Set<String> allIps = getTargets();
        CmdExecuteResponse failedResponse = null;
        // The loop does not stop at the first failure: every target still receives the command,
        // and the later ones are then rolled back too.
        for(String serverIp : allIps){
            ProfilerRpcResponse response = profilerEventRemoteExecutor.executeOnRemote(serverIp,
                    new ProfilerRpcRequest(cmdRequest));
            CmdExecuteResponse executeResponse = translateResponse(response, cmdRequest.getRuntimeCmd());
            //一旦有一台服务器报错（命令已在运行的除外），都需要返回执行失败
            if(executeResponse.getStatus() == 0
                    && executeResponse.getErrorCode() != ErrorCode.DUPLICATE_CMD){
                // Overwritten on each failure, so with several failing servers only the last one's
                // response is returned.
                failedResponse = executeResponse;
            } else {
                //成功的返回中，包括已经存在的命令
                CmdResult cmdResult = executeResponse.getAttach();
                if(null != cmdResult){
                    attachList.add(cmdResult);
                }
                succeedExecuteNodeIps.add(serverIp);
            }
        }
        // The succeeded set may include this node and DUPLICATE_CMD nodes, so those can also
        // receive a stop during rollback.
        if(null != failedResponse) {
            rollBackSubmitCmdOnErr(cmdRequest, succeedExecuteNodeIps);
            return failedResponse;
        }

        // No source is set here, because this response stands for the whole cluster rather than
        // one node.
        CmdExecuteResponse succeedResponse = new CmdExecuteResponse();
        succeedResponse.setStatus(1);
        succeedResponse.setResponse("command submit succeed on all servers");
        succeedResponse.setRequestId(cmdRequest.getRequestId());
        succeedResponse.setCmdName(cmdRequest.getCmd().name());
        //set composite attach
        CompositeCmdResult attach = new CompositeCmdResult();
        attach.setCmdResults(attachList);
        succeedResponse.setAttach(attach);

        //handle global command  type if needed
        ICmdExecutePostHandler postHandler = CmdPostHandlerFactory.getPostHandler(cmdRequest.getCmd());
        postHandler.postHandleGlobal(cmdRequest, succeedResponse);

        return succeedResponse;
    }

    //有服务器执行失败时，stop已经提交成功的start命令
    private void rollBackSubmitCmdOnErr(CmdRequest request, Set<String> succeedExecuteNodeIps) {
        if(succeedExecuteNodeIps.isEmpty()){
            return;
        }
        // Only start actions are undone. For any other action, failed or not, nothing is sent to
        // the nodes that succeeded.
        if(request.getAction() == CmdAction.start) {
            CmdRequest stopRequest = CmdRequest.createStopRequest(request.getRequestUser(), request.getRuntimeCmd());
            String localIp = ProfilerManager.getLocalProfilerAddress();
            ProfilerEventRemoteExecutor profilerEventRemoteExecutor = new
                    ProfilerEventRemoteExecutor();
            for(String serverIp : succeedExecuteNodeIps){
                //stop local command
                if(serverIp.equals(localIp)){
                    // The local stop goes through the non-realtime executor factory for this
                    // command, instead of an RPC to itself.
                    CmdExecutor stopExecutor = NonRealtimeCmdExecutorFactory.selectFactory(request.getCmd())
                            .createCmdExecutor(CmdAction.stop, request.getCmd(), true);
                    CmdExecuteResponse executeResponse = stopExecutor.execute(stopRequest);
                    LogUtil.warn("QProfiler-> stop submitted cmd for rollback, serverIp:"+localIp+", " +
                            "cmdName:"+request.getCmd().name() + ", stop result:" + executeResponse.getResponse());
                } else {
                    // Stop results are only logged. A failed rollback on one node does not stop
                    // the others or change the returned failure.
                    ProfilerRpcResponse eventResponse = profilerEventRemoteExecutor.executeOnRemote(serverIp,
                            new ProfilerRpcRequest(stopRequest));
                    CmdExecuteResponse executeResponse = translateResponse(eventResponse, request.getRuntimeCmd());
                    LogUtil.warn("QProfiler-> stop submitted cmd for rollback, serverIp:"+serverIp+", " +
                            "cmdName:"+request.getCmd().name() + ", stop result:" + executeResponse.getResponse());
                }
            }
        }
    }
}
