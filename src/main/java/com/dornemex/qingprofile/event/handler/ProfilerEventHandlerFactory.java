/*
 * Maps each profiler event type to one shared handler instance. The map is filled once in the
 * static initializer and only read through getHandler afterwards.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.qingprofile.event.model.ProfilerEventType;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: profiler events缓存以及获取工厂
 */
public class ProfilerEventHandlerFactory {

    private static Map<ProfilerEventType, IProfilerEventHandler> handlerMap = new HashMap<>();

    static {
        // Each handler object is reused for every event of its type, so handlers keep per-event
        // data in locals, as GlobalStartProfilerEventHandler and the local handlers do.
        handlerMap.put(ProfilerEventType.GLOBAL_START_PROFILER, new GlobalStartProfilerEventHandler());
        handlerMap.put(ProfilerEventType.LOCAL_START_PROFILER, new LocalStartProfilerEventHandler());
        handlerMap.put(ProfilerEventType.GLOBAL_SUBMIT_CMD, new GlobalCmdExecuteEventHandler());
        handlerMap.put(ProfilerEventType.LOCAL_SUBMIT_CMD, new LocalCmdSubmitEventHandler());
        handlerMap.put(ProfilerEventType.GLOBAL_SHUTDOWN_PROFILER, new GlobalShutDownProfilerEventHandler());
        handlerMap.put(ProfilerEventType.LOCAL_SHUTDOWN_PROFILER, new LocalShutDownProfilerEventHandler());
        handlerMap.put(ProfilerEventType.LOGOUT_GLOBAL, new GlobalLogoutProfilerEventHandler());
        handlerMap.put(ProfilerEventType.LOGOUT_LOCAL, new LocalLogoutProfilerEventHandler());
        handlerMap.put(ProfilerEventType.LOGIN_GLOBAL, new GlobalLoginProfilerEventHandler());
    }

    public static IProfilerEventHandler getHandler(ProfilerEventType eventType) {
        // A type with no entry, or a null type, yields null from the lookup, which callers must
        // check.
        return handlerMap.get(eventType);
    }
}
