package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: an append to a running enhance command */
public class EnhanceCmdResult extends CmdResult {
    private String method;

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public int getResultType() {
        return 7;
    }
}
