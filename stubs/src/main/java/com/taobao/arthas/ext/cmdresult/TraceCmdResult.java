package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: one traced invocation */
public class TraceCmdResult extends CmdResult {
    @Override
    public int getResultType() {
        return 4;
    }
}
