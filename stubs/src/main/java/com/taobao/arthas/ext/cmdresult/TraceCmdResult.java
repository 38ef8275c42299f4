package com.taobao.arthas.ext.cmdresult;

import java.util.List;

/** Stand-in for the profiler server: one traced invocation */
public class TraceCmdResult extends CmdResult {
    private String traceId;
    private String threadName;
    private String method;
    private List<String> calls;

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setCalls(List<String> calls) {
        this.calls = calls;
    }

    @Override
    public int getResultType() {
        return 4;
    }
}
