package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;

/**
 * Called when a command's process ends, to clean up its caches.
 */
public interface IProcessExitHandler {

    /**
     * 命令进程结束后的处理
     *
     * @param id
     *            用户标识
     * @param runtimeCmd
     *            arthas命令实体
     * @param exitStatus
     *            退出状态
     */
    void handleProcessExit(String id, ArthasRuntimeCmd runtimeCmd, int exitStatus);
}
