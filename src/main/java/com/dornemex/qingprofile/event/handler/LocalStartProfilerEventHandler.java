/*
 * Starts Arthas on this node and completes the event's future with a fixed success text. On
 * failure it sends only the start error's message, while the cluster-wide start handler sends the
 * full stack trace.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.dornemex.qingprofile.model.ServerStartResult;

/**
 * @description: 执行本地profiler开始的事件
 */
public class LocalStartProfilerEventHandler implements IProfilerEventHandler {
    @Override
    public void handleEvent(ProfilerEvent event) {
        EventFuture future = event.getFuture();
        ServerStartResult startResult = ProfilerManager.startLocalArthas();
        if (startResult.isStarted()) {
            future.finishSucceed("start succeed");
        } else {
            future.finishError(ErrorCode.START_PROFILE_ERROR, startResult.getErr().getMessage());
        }
    }
}
