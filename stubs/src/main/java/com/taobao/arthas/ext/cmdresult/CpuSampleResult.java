package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: a CPU sample */
public class CpuSampleResult extends CmdResult {
    @Override
    public int getResultType() {
        return 8;
    }
}
