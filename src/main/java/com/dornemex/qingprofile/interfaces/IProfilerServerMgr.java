/*
 * Manages the servers that run Arthas commands: it lists their addresses, reports each server's
 * state, and is told when the profiler has started and stopped.
 */
package com.dornemex.qingprofile.interfaces;

import com.dornemex.qingprofile.exception.ProfilerException;
import com.dornemex.qingprofile.model.ProfilerRuntimeStatus;

import java.util.List;

public interface IProfilerServerMgr {
    /**
     * 获得profiler服务器ip地址
     *
     * @param onlyRunning 是否只获取正在运行的
     * @return 负责执行arthas指令的目标ip地址
     */
    List<String> getAllProfilerAddress(boolean onlyRunning);


    /**
     * Returns the status of the one server whose IP is given.
     */
    ProfilerRuntimeStatus getRuntimeStatus(String targetIp);

    /**
     * profiler 启动后调用
     */
     void afterProfilerStarted() throws ProfilerException;

    /**
     * profiler 停止后调用
     */
     void afterProfilerStopped();

}
