/*
 * Server-side contract for profiler RPC: a remote caller invokes handleRpcRequest by this
 * interface's name and gets a response object back.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.qingprofile.event.model.ProfilerRpcRequest;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;

public interface IProfilerRpcEventHandler {

    /**
     * 远程调用的方法的服务定义
     */
    ProfilerRpcResponse handleRpcRequest(ProfilerRpcRequest request);
}
