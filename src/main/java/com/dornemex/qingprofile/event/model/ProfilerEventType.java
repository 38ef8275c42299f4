package com.dornemex.qingprofile.event.model;

/**
 * Event Type Definition
 */
public enum ProfilerEventType {
    /**
     *  启动profiler
     */
    GLOBAL_START_PROFILER,
    /**
     *  关闭profiler
     */
    GLOBAL_SHUTDOWN_PROFILER,
    /**
     *  提交命令到远程服务器
     */
    GLOBAL_SUBMIT_CMD,
    /**
     *  本地提交命令
     */
    LOCAL_SUBMIT_CMD,
    /**
     *  调用远程服务器logout
     */
    LOGOUT_GLOBAL,
    /**
     *  调用远程服务器login
     */
    LOGIN_GLOBAL,
    /**
     *  本地logout
     */
    LOGOUT_LOCAL,
    /**
     *  本地启动profiler
     */
    LOCAL_START_PROFILER,
    /**
     *  本地关闭profiler
     */
    LOCAL_SHUTDOWN_PROFILER
}
