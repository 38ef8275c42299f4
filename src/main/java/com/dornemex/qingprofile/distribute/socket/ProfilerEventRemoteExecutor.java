/*
 * Sends one profiler RPC request to a single host and turns any failure into an error response
 * instead of an exception.
 */
package com.dornemex.qingprofile.distribute.socket;

import com.dornemex.bos.qing.common.rpc.common.QRpcSystemApp;
import com.dornemex.bos.qing.common.rpc.common.RemoteInvokerProxy;
import com.dornemex.bos.qing.util.StackTraceUtil;
import com.dornemex.qingprofile.distribute.IProfilerRpcEventHandler;
import com.dornemex.qingprofile.event.model.ProfilerRpcRequest;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;

public class ProfilerEventRemoteExecutor {

    public ProfilerRpcResponse executeOnRemote(String host, ProfilerRpcRequest event){
        RemoteInvokerProxy remoteInvoker = new RemoteInvokerProxy(QRpcSystemApp.Qing, IProfilerRpcEventHandler.class.getName(), host);
        try {
            // Calls handleRpcRequest on the service addressed by IProfilerRpcEventHandler's class
            // name, waiting up to 30 seconds.
            return (ProfilerRpcResponse) remoteInvoker.invokeMethod("handleRpcRequest", new Object[]{event}, 30 * 1000L);
        } catch (Throwable e) {
            return ProfilerRpcResponse.eventHandleError(StackTraceUtil.getStackTrace(e));
        }
    }
}
