/*
 * Pairs a server IP with its profiler state, as returned by IProfilerServerMgr.getRuntimeStatus;
 * both fields are null until set.
 */
package com.dornemex.qingprofile.model;

import com.dornemex.qingprofile.common.ProfilerState;

public class ProfilerRuntimeStatus {
    private String serverIp;
    private ProfilerState state;

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public ProfilerState getState() {
        return state;
    }

    public void setState(ProfilerState state) {
        this.state = state;
    }
}
