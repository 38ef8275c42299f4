package com.taobao.arthas.ext.cmdresult;

import java.util.List;
import java.util.Map;

/** Stand-in for the profiler server: a dashboard snapshot */
public class DashBoardResult extends CmdResult {
    private Map<String, String> values;
    private List<String> topThreads;

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    public void setTopThreads(List<String> topThreads) {
        this.topThreads = topThreads;
    }

    @Override
    public int getResultType() {
        return 6;
    }
}
