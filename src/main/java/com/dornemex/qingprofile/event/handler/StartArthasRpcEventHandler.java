/*
 * Serves a remote start request by pushing a LOCAL_START_PROFILER event through the synchronous
 * dispatcher. It blocks until the event finishes, then turns its error message or its data into an
 * RPC response.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.qingprofile.event.manager.ProfilerEventSyncDispather;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerEventType;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;

public class StartArthasRpcEventHandler implements IRpcProfilerEventHandler{
    @Override
    public ProfilerRpcResponse handleEvent(String eventContent) {
        // The event carries no data, and the handler mapped to this type in
        // ProfilerEventHandlerFactory reads none.
        ProfilerEvent event = new ProfilerEvent(ProfilerEventType.LOCAL_START_PROFILER, null);
        try {
            EventFuture eventFuture = ProfilerEventSyncDispather.getInstance().pushEvent(event);
            eventFuture.waitFinish();
            String err = eventFuture.getErrMsg();
            if(null!=err){
                return  ProfilerRpcResponse.eventHandleError(err);
            }
            return new ProfilerRpcResponse(eventFuture.getData());
        } catch (InterruptedException e) {
            // An interrupted wait is reported as an error response rather than rethrown.
            return  ProfilerRpcResponse.eventHandleError("arthas event thread interrupted");
        }
    }
}
