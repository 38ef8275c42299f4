/*
 * Shuts Arthas down on this node. If Arthas is not running, the future succeeds at once. Otherwise
 * submission is closed and a stop command is executed before success is reported.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.command.executor.CmdExecutor;
import com.dornemex.qingprofile.command.executor.factory.CmdExecutorFactory;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.RequestSubmitPermission;
import com.dornemex.qingprofile.event.model.ProfilerEvent;

/**
 * @description: node节点上关闭事件
 */
public class LocalShutDownProfilerEventHandler implements IProfilerEventHandler {
    @Override
    public void handleEvent(ProfilerEvent event) {
        if (!ProfilerManager.isArthasStarted()) {
            event.getFuture().finishSucceed("already stopped");
            return;
        }
        //关闭本节点的提交权限，使不接受任何其他命令提交
        RequestSubmitPermission.getInstance().closePermission();
        CmdExecutor executor = CmdExecutorFactory.selectFactory(ArthasCmd.stop).createCmdExecutor(null, ArthasCmd.stop, true);
        // The stop executor's response is not checked, so the future reports success whatever the
        // stop returned.
        executor.execute(CmdRequest.createShutdownRequest());
        event.getFuture().finishSucceed("shutdown succeed");
    }
}
