/*
 * Stops profiling on this node. It clears the queued command state through CmdExecuteDomain, shuts
 * down ProfilerManager, reopens request submission (which SusppenCmdExecutor closes), and then
 * notifies the server manager. It returns a status 1 response labelled with the stop command name
 * and the current time.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.command.domain.CmdExecuteDomain;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.RequestSubmitPermission;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

public class ShutDownCmdExecutor implements CmdExecutor {
    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        //清空队列缓存
        CmdExecuteDomain cmdExecuteDomain = new CmdExecuteDomain();
        // Nothing here catches exceptions, so a failure in any step propagates and skips every
        // later step, including reopening permission.
        cmdExecuteDomain.clearOnShutDown();
        ProfilerManager.shutDown();
        // Reopening permission here means a suspension made earlier does not outlast the stop.
        RequestSubmitPermission.getInstance().openPermission();
        IProfilerServerMgr profilerServerMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getProfilerServerMgr();
        // The server manager is told only after the local shutdown and the permission reset have
        // finished.
        profilerServerMgr.afterProfilerStopped();
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.setStatus(1);
        response.setCmdName(ArthasCmd.stop.name());
        response.setStamp(System.currentTimeMillis());
        return response;
    }


}
