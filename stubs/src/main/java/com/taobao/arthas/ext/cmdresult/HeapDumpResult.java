package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: a heap dump file; status 0 failed, 1 done, 2 waiting */
public class HeapDumpResult extends CmdResult {
    private String fileSimpleName;
    private String parentFilePath;
    private long fileSize;
    private String errMsg;

    public String getFileSimpleName() {
        return fileSimpleName;
    }

    public void setFileSimpleName(String fileSimpleName) {
        this.fileSimpleName = fileSimpleName;
    }

    public String getParentFilePath() {
        return parentFilePath;
    }

    public void setParentFilePath(String parentFilePath) {
        this.parentFilePath = parentFilePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public int getResultType() {
        return 3;
    }
}
