/*
 * Contract for a profiler server: startup with a result to wait on, state check, shutdown, and the
 * local config and address.
 */
package com.dornemex.qingprofile.server;

import com.dornemex.qingprofile.distribute.ProfileServerConfigure;
import com.dornemex.qingprofile.model.ProfilerStartResult;

import java.io.IOException;

public interface IProfilerServer {

    ProfilerStartResult start();

    boolean isStarted();

    ProfileServerConfigure getLocalServerConfig();

    void shutDown() throws IOException;

    String getLocalProfilerAddress();
}
