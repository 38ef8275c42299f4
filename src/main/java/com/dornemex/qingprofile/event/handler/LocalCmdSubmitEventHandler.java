/*
 * Runs the command request carried in the event's data on this node and completes the event's
 * future with the command's response. The data must be a CmdRequest, or the cast throws
 * ClassCastException.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.qingprofile.command.domain.CmdExecuteDomain;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

/**
 * @description: 执行本地命令缓存的事件
 */
public class LocalCmdSubmitEventHandler implements IProfilerEventHandler {
    @Override
    public void handleEvent(ProfilerEvent event) {
        CmdRequest cmdRequest = (CmdRequest) event.getEventData();
        CmdExecuteDomain executeDomain = new CmdExecuteDomain();
        //node节点上执行的命令
        CmdExecuteResponse response = executeDomain.executeRemoteCmd(cmdRequest);
        event.getFuture().finishSucceed(response);
    }
}
