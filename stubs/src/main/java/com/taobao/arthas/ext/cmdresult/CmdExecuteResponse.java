package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: the immediate answer to one command; status 1 ok, 0 failed. */
public class CmdExecuteResponse {
    private int status;
    private int errorCode;
    private String response;
    private String source;
    private String cmdName;
    private String requestId;
    private long stamp;
    private CmdResult attach;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void appendResponseMsg(String msg) {
        this.response = null == response ? msg : response + msg;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setCmdName(String cmdName) {
        this.cmdName = cmdName;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    public CmdResult getAttach() {
        return attach;
    }

    public void setAttach(CmdResult attach) {
        this.attach = attach;
    }
}
