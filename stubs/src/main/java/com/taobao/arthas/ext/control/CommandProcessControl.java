package com.taobao.arthas.ext.control;

import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResult;

import java.util.concurrent.TimeUnit;

/** Stand-in for the profiler server: the per-command hook through which the server answers in-process. */
public interface CommandProcessControl {
    void notifyMiddleResult(CmdResult cmdResult);

    void cancel(int exitCode);

    void waitFinished(long timeout, TimeUnit timeUnit);

    void setTerminator(IProcessTerminator terminator);

    void setJobId(int jobId);

    int getJobId();

    boolean matchRequest(String requestId);

    void setCmdResponse(CmdExecuteResponse response);

    void handleProcessExit(int exitCode, String message);

    int getCurrentResultVersion();
}
