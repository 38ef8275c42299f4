/*
 * Single contract shared by local, distributed, realtime and stop executors: take a command
 * request and return one response synchronously.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.qingprofile.command.model.CmdRequest;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

/**
 * cmd执行器抽象，包含分布式执行命令/本地执行等
 * <br>包含cmdRequest的规范，cmd请求的处理规范，
 * cmdResponse返回的规范等
 */
public interface CmdExecutor {

    CmdExecuteResponse execute(CmdRequest cmdRequest);

}
