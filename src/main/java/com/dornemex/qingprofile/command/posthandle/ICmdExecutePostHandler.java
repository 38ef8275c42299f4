/*
 * Contract for work done after a command returns its response, split into a local hook and a
 * global-session hook that each handler implements, possibly as a no-op.
 */
package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.qingprofile.command.model.CmdRequest;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

public interface ICmdExecutePostHandler {

    /**
     * 本地命令执行完毕，并获取到结果后进行处理：如更新本地缓存
     */
    void postHandleLocal(CmdRequest cmdRequest, CmdExecuteResponse response);

    /**
     * 全局命令执行完毕后，并获取到结果后处理：如开始命令，会将命令的相关信息存储至全局会话中
     */
    void postHandleGlobal(CmdRequest cmdRequest, CmdExecuteResponse response);
}
