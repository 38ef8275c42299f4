package com.taobao.arthas.ext.custom;

import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

import java.util.Date;

/** Stand-in for the profiler server: a started custom command. */
public interface ICustomCmdFuture {
    ProcessState getState();

    CmdExecuteResponse getResponse();

    void cancel();

    Date getTimeoutDate();

    String getReqId();

    CustomCommand getCmd();
}
