/*
 * Starts profiling across the cluster. It takes a global lock named after the QingProfileService
 * class and lists every profiler address. It then starts Arthas on this node and asks each other
 * node, one RPC at a time, to start its own. Results are reported through the event's future
 * rather than thrown, and the lock is held for the whole sequence.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StackTraceUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.QingProfileService;
import com.dornemex.qingprofile.distribute.socket.ProfilerEventRemoteExecutor;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerRpcRequest;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;
import com.dornemex.qingprofile.event.model.RpcStartArthasEvent;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.dornemex.qingprofile.interfaces.IProfilerLockerProvider;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.model.ServerStartResult;

import java.util.List;

/**
 * @description: 执行全局开启profiler的请求
 */
public class GlobalStartProfilerEventHandler implements IProfilerEventHandler {
    @Override
    public void handleEvent(ProfilerEvent event) {
        IProfilerLockerProvider lockerProvider = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getLockerProvider();
        // Every caller builds its lock from the same name, so concurrent starts contend for one
        // lock.
        ILock lock = lockerProvider.newGlobalLocker(QingProfileService.class.getName());
        EventFuture future = event.getFuture();
        boolean succeed = false;
        try {
            succeed = lock.tryLock();
            // A false tryLock ends this call with an error at once rather than retrying.
            if (!succeed) {
                future.finishError(ErrorCode.START_PROFILE_ERROR, "Profiler is starting by other user");
                return;
            }
            IProfilerServerMgr profilerServerMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getProfilerServerMgr();
            List<String> allServers = profilerServerMgr.getAllProfilerAddress(false);
            // An empty address list is reported before Arthas is started, so nothing is left
            // running on this node.
            if (allServers.isEmpty()) {
                future.finishError(ErrorCode.START_PROFILE_ERROR, "no server found.");
                return;
            }
            //启动本地的arthas
            ServerStartResult startResult = ProfilerManager.startLocalArthas();
            if (!startResult.isStarted()) {
                // The whole stack trace of the start error is sent back as the message, not just
                // its text.
                future.finishError(ErrorCode.START_PROFILE_ERROR, StackTraceUtil.getStackTrace(startResult.getErr()));
                return;
            }
            String localIp = ProfilerManager.getLocalProfilerAddress();
            ProfilerEventRemoteExecutor remoteExecutor = new ProfilerEventRemoteExecutor();
            RpcStartArthasEvent rpcStartArthasEvent = new RpcStartArthasEvent();
            for (String serverIp : allServers) {
                // This node's Arthas was started above, so the entry equal to the local address
                // gets no RPC.
                if (serverIp.equals(localIp)) {
                    continue;
                }
                //通知远程其他节点开启arthas
                LogUtil.info("begin notify another node to start arthas, nodeIP:" + serverIp);
                // One RpcStartArthasEvent instance is wrapped in a new request for each node.
                ProfilerRpcResponse eventResponse = remoteExecutor.executeOnRemote(serverIp, new ProfilerRpcRequest(rpcStartArthasEvent));
                // The first node that reports an error ends the loop, so nodes later in the list
                // are not contacted.
                if (eventResponse.getErrInfo() != null) {
                    future.finishError(ErrorCode.START_PROFILE_ERROR, eventResponse.getErrInfo());
                    return;
                }
            }
            // The result carries the full address list, local node included.
            future.finishSucceed(allServers);
            return;
        } catch (Exception e) {
            LogUtil.error("", e);
            // The exception's message, which can be null, becomes the error text, and the stack
            // trace goes only to the log.
            future.finishError(ErrorCode.START_PROFILE_ERROR, e.getMessage());
            return;
        } finally {
            // Unlocks only a lock this call acquired; a failed tryLock leaves the holder's lock.
            if (succeed) {
                lock.unlock();
            }
        }
    }
}
