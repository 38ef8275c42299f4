/*
 * Dispatches incoming profiler RPC requests to a handler chosen by the class name carried in each
 * request, passing the request's JSON payload through unchanged. The table of three handlers is
 * built once in a static block and shared by all instances.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.bos.qing.util.StackTraceUtil;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.event.handler.ArthasCmdExecuteRpcEventHandler;
import com.dornemex.qingprofile.event.handler.IRpcProfilerEventHandler;
import com.dornemex.qingprofile.event.handler.LoginRpcEventHandler;
import com.dornemex.qingprofile.event.handler.StartArthasRpcEventHandler;
import com.dornemex.qingprofile.event.model.ProfilerRpcRequest;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;
import com.dornemex.qingprofile.event.model.RpcLoginEvent;
import com.dornemex.qingprofile.event.model.RpcStartArthasEvent;

import java.util.HashMap;
import java.util.Map;

public class ProfilerRpcEventHandlerImpl implements IProfilerRpcEventHandler {

    private static Map<Class, IRpcProfilerEventHandler> eventHandlerMap = new HashMap<Class, IRpcProfilerEventHandler>(3);
    static {
        eventHandlerMap.put(RpcLoginEvent.class ,new LoginRpcEventHandler());
        eventHandlerMap.put(CmdRequest.class ,new ArthasCmdExecuteRpcEventHandler());
        eventHandlerMap.put(RpcStartArthasEvent.class ,new StartArthasRpcEventHandler());
    }

    /**
     * 执行Rpc请求
     */
    @Override
    public ProfilerRpcResponse handleRpcRequest(ProfilerRpcRequest request) {
        String eventInJson = request.getEventInJson();
        //reflect
        Class eventDataClass = null;
        try {
            // The name is resolved in this JVM; if it cannot be loaded, a response carrying the
            // stack trace as error info is returned instead of an exception.
            eventDataClass = Class.forName(request.getClassName());
        } catch (ClassNotFoundException e) {
            ProfilerRpcResponse response = new ProfilerRpcResponse(null);
            response.setErrInfo(StackTraceUtil.getStackTrace(e));
            return response;
        }
        // Lookup is by exact Class, so only the three registered event classes, not their
        // subclasses, find a handler.
        IRpcProfilerEventHandler eventHandler = eventHandlerMap.get(eventDataClass);
        return eventHandler.handleEvent(eventInJson);
    }
}
