/*
 * Contract for handlers that take a raw RPC event string and return a response.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;

public interface IRpcProfilerEventHandler {
    ProfilerRpcResponse handleEvent(String eventContent);
}
