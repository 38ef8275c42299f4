/*
 * Contract with a shared configuration center: one-time startup, listing profiler node addresses,
 * recording and clearing this node's runtime state on start and stop, and reading any node's
 * state.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.qingprofile.common.ProfilerState;
import com.dornemex.qingprofile.exception.ProfilerException;

import java.util.List;

/**
 * Profiler配置管理中心gateway，以下功能是必须的
 * 1.节点状态的管理
 * 2.运行时epoch的更新保护，加锁
 */
public interface IProfilerConfigCenterEndpoint {

    /**
     * 启动
     */
    void startUp();

    List<String> getAllProfilerIPs();

    void saveRuntimeStateOnStart() throws ProfilerException;

    void clearRuntimeStateOnStop() throws ProfilerException ;

    ProfilerState getProfilerState(String serverIp);
}
