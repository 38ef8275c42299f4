/*
 * Single-method contract for in-process profiler event handlers, keyed by type in
 * ProfilerEventHandlerFactory.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.qingprofile.event.model.ProfilerEvent;

/**
 * @description: profiler事件处理接口
 */
public interface IProfilerEventHandler {
    void handleEvent(ProfilerEvent event);
}
