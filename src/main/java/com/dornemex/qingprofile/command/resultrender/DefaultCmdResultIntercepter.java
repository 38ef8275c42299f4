/*
 * Default result interceptor: it stamps each command result with the local profiler address as its
 * source, and it always returns true.
 */
package com.dornemex.qingprofile.command.resultrender;

import com.dornemex.qingprofile.ProfilerManager;
import com.taobao.arthas.ext.cmdresult.CmdResult;

public class DefaultCmdResultIntercepter implements ICmdResultIntercepter {

    @Override
    public boolean intercept(CmdResult cmdResult) {
        String localAddress = ProfilerManager.getLocalProfilerAddress();
        cmdResult.setSource(localAddress);
        return true;
    }
}
