package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;

/**
 * 自定义命令的非实时处理：仅在退出状态为1001时执行关闭后处理
 */
public class NonRealtimeCustomCmdProcessExitHandler extends NonRealtimeProcessExitHandler {

    @Override
    public void handleProcessExit(String id, ArthasRuntimeCmd runtimeCmd, int exitStatus) {
        // Used for sqltrace in the factory. Any other exit status skips the inherited cleanup, so
        // the local and global entries stay in place.
        if (exitStatus == 1001) {
            super.handleProcessExit(id, runtimeCmd, exitStatus);
        }
    }

}
