/*
 * Contract for a hook that receives a command result, may modify it, and returns a boolean.
 */
package com.dornemex.qingprofile.command.resultrender;

import com.taobao.arthas.ext.cmdresult.CmdResult;

public interface ICmdResultIntercepter {

    /**
     * @param cmdResult 命令执行结果
     */
    boolean intercept(CmdResult cmdResult);

}
