/*
 * Collects Arthas command results in arrival order and keeps a single result type for the whole
 * list.
 */
package com.dornemex.qingprofile.command.model;

import com.taobao.arthas.ext.cmdresult.CmdResult;

import java.util.ArrayList;
import java.util.List;

public class ListCmdResult {
    private List<CmdResult> cmdResults  = new ArrayList<CmdResult>();
    private int cmdResultType;

    public int getCmdResultType() {
        return cmdResultType;
    }

    public void setCmdResultType(int cmdResultType) {
        this.cmdResultType = cmdResultType;
    }

    public List<CmdResult> getCmdResults() {
        return cmdResults;
    }

    public void addResult(CmdResult cmdResult){
        this.cmdResults.add(cmdResult);
        // The list type follows the most recently added result, so a list of mixed types reports
        // the last one.
        this.cmdResultType = cmdResult.getResultType();
    }

    public void mergeFrom(ListCmdResult listCmdResult){
        this.cmdResults.addAll(listCmdResult.getCmdResults());
        if(cmdResults.size() >0){
           // After a merge the type comes from the first result of the combined list. If both
           // lists are empty, the previous type stays.
           this.cmdResultType =  cmdResults.get(0).getResultType();
        }
    }
}
