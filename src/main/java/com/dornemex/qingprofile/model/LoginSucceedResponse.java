/*
 * Data sent back after a successful login: the servers currently running, the commands the user's
 * role supports, and the profiler state.
 */
package com.dornemex.qingprofile.model;

import com.dornemex.qingprofile.command.model.CmdModel;
import com.dornemex.qingprofile.common.ProfilerState;

import java.util.ArrayList;
import java.util.List;

public class LoginSucceedResponse {
    /**
     * Both lists start empty, so a response built without setters holds empty lists rather than
     * null; the setters store the list reference they are given.
     */
    private List<String> currentRunningServers=new ArrayList<>();
    private List<CmdModel> supportedCmds=new ArrayList<>();
    private ProfilerState state;

    public List<String> getCurrentRunningServers() {
        return currentRunningServers;
    }

    public void setCurrentRunningServers(List<String> currentRunningServers) {
        this.currentRunningServers = currentRunningServers;
    }

    public List<CmdModel> getSupportedCmds() {
        return supportedCmds;
    }

    public void setSupportedCmds(List<CmdModel> supportedCmds) {
        this.supportedCmds = supportedCmds;
    }

    public ProfilerState getState() {
        return state;
    }

    public void setState(ProfilerState state) {
        this.state = state;
    }
}
