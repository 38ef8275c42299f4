package com.taobao.arthas.ext.cmdresult;

import java.util.List;

/** Stand-in for the profiler server: a CPU sample */
public class CpuSampleResult extends CmdResult {
    private long intervalMillis;
    private List<String> topThreads;

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setTopThreads(List<String> topThreads) {
        this.topThreads = topThreads;
    }

    @Override
    public int getResultType() {
        return 8;
    }
}
