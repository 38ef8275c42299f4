package com.taobao.arthas.ext.cmdresult;

/** Stand-in for the profiler server: a dashboard snapshot */
public class DashBoardResult extends CmdResult {
    @Override
    public int getResultType() {
        return 6;
    }
}
