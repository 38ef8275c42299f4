package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: a monitor period */
public class MonitorResult extends CmdResult {
    private String method;
    private long periodMillis;
    private long calls;
    private long samples;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPeriodMillis(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public void setCalls(long calls) {
        this.calls = calls;
    }

    public void setSamples(long samples) {
        this.samples = samples;
    }

    @Override
    public int getResultType() {
        return 5;
    }
}
