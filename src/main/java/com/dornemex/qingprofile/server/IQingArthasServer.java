/*
 * Lifecycle contract for an in-process profiler server: start, query state, stop, report address.
 */
package com.dornemex.qingprofile.server;

import com.dornemex.qingprofile.model.ServerStartResult;

public interface IQingArthasServer {
    ServerStartResult startArthas();
    boolean isStarted();
    void shutDown();
    String getLocalProfilerAddress();
}
