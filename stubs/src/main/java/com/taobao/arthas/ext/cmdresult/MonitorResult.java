package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: a monitor period */
public class MonitorResult extends CmdResult {
    @Override
    public int getResultType() {
        return 5;
    }
}
