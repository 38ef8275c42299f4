package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: a result the server hands back; each kind tells the UI how to render it. */
public abstract class CmdResult {
    private long stamp;
    private String source;
    private String requestId;
    private String cmdName;
    private int status;

    public abstract int getResultType();

    public long getStamp() {
        return stamp;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setCmdName(String cmdName) {
        this.cmdName = cmdName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
