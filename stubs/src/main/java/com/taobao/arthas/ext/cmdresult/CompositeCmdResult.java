package com.taobao.arthas.ext.cmdresult;

import java.util.List;

/** Stand-in for the profiler server: the results of several nodes */
public class CompositeCmdResult extends CmdResult {
    private List<CmdResult> cmdResults;

    public void setCmdResults(List<CmdResult> cmdResults) {
        this.cmdResults = cmdResults;
    }

    @Override
    public int getResultType() {
        return 10;
    }
}
