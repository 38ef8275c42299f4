package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: an append to a running enhance command */
public class EnhanceCmdResult extends CmdResult {
    @Override
    public int getResultType() {
        return 7;
    }
}
