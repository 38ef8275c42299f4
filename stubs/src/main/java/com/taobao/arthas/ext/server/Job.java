package com.taobao.arthas.ext.server;

import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.control.CmdProcessControlCache;
import com.taobao.arthas.ext.control.CommandProcessControl;
import com.taobao.arthas.ext.control.IProcessTerminator;

import java.util.concurrent.ScheduledFuture;

/**
 * Stand-in for the profiler server: one command run, answering through its hook. It ends once, with an
 * exit code, and then drops its hook from the cache.
 */
class Job implements IProcessTerminator {
    final int id;
    final String requestId;
    final String name;
    final CommandProcessControl hook;
    private final LineServer server;
    volatile ScheduledFuture<?> task;
    volatile Runnable onEnd;
    private boolean ended;

    Job(LineServer server, int id, String requestId, String name, CommandProcessControl hook) {
        this.server = server;
        this.id = id;
        this.requestId = requestId;
        this.name = name;
        this.hook = hook;
        hook.setJobId(id);
        hook.setTerminator(this);
    }

    void answer(int status, String message, CmdResult attach) {
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.setStatus(status);
        response.setResponse(message);
        response.setRequestId(requestId);
        response.setCmdName(name);
        response.setStamp(System.currentTimeMillis());
        if (null != attach) {
            stamp(attach);
            response.setAttach(attach);
        }
        hook.setCmdResponse(response);
    }

    void notifyResult(CmdResult result) {
        hook.notifyMiddleResult(stamp(result));
    }

    private CmdResult stamp(CmdResult result) {
        result.setRequestId(requestId);
        result.setCmdName(name);
        result.setStatus(1);
        return result;
    }

    @Override
    public void terminate(int exitCode) {
        end(exitCode, "terminated");
    }

    void end(int exitCode, String message) {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
        }
        if (null != task) {
            task.cancel(false);
        }
        if (null != onEnd) {
            onEnd.run();
        }
        server.jobEnded(this);
        CmdProcessControlCache cache = CmdProcessControlCache.getInstance();
        if (cache.getCmdHook(requestId, name) == hook) {
            cache.remove(requestId, name);
        }
        hook.handleProcessExit(exitCode, message);
    }

    synchronized boolean isEnded() {
        return ended;
    }
}
