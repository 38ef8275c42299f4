package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: plain text output */
public class TextResult extends CmdResult {
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public int getResultType() {
        return 1;
    }
}
