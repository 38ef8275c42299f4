/*
 * Command result carrying a list of SQL trace entries, reported with result type 9.
 */
package com.dornemex.qingprofile.command.impl.sqltrace;

import com.taobao.arthas.ext.cmdresult.CmdResult;

import java.util.List;

public class SqlTraceList extends CmdResult {

    private List<SqlTraceInfo> traceList;

    @Override
    public int getResultType() {
        return 9;
    }

    public void setTraceList(List<SqlTraceInfo> traceList) {
        this.traceList = traceList;
    }

    public List<SqlTraceInfo> getTraceList() {
        return traceList;
    }
}
