/*
 * Handles the sqltracelist command, a one-shot query. It reads recorded traces from the shared
 * SqlTraceMonitor, keeps those above a minimum cost up to a maximum count, and returns them
 * attached to a successful response. The returned future is already STOPPED.
 */
package com.dornemex.qingprofile.command.impl.sqltrace;

import com.dornemex.qingprofile.command.impl.CommonCustomCmd;
import com.dornemex.qingprofile.command.impl.DefaultCustomCmdFuture;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.custom.ICustomCmdFuture;
import com.taobao.arthas.ext.custom.ProcessState;

import java.util.List;

import com.taobao.middleware.cli.annotations.Description;
import com.taobao.middleware.cli.annotations.Name;
import com.taobao.middleware.cli.annotations.Option;

@Name("sqltracelist")
public class SqlTraceQueryCmd extends CommonCustomCmd {

    //最大列出数SQL
     private int maxQueryCount=50;

    //查找SQL时的最小耗时
    private long minCost = 1000;



    /**
     * The short name here is the multi-character string "maxCount", used as it stands.
     */
    @Option(shortName = "maxCount",longName = "number")

    @Description("max list count")
    public void setMaxQueryCount(int maxQueryCount) {
        this.maxQueryCount = maxQueryCount;
    }

    @Option(shortName = "minCost",longName = "cost")

    @Description("min cost sql ")
    public void setMinCost(long minCost) {
        this.minCost = minCost;
    }


    @Override
    protected ICustomCmdFuture runCustomCommand(String reqId) {
        // Only reads from the monitor and never opens or closes a trace, so results come from
        // tracing started earlier by sqltrace.
        List<SqlTraceInfo>  traces = SqlTraceMonitor.getInstance().getSqlTraceResult(maxQueryCount,minCost);
        SqlTraceList sqlTraceList = new SqlTraceList();
        sqlTraceList.setTraceList(traces);
        sqlTraceList.setStamp(System.currentTimeMillis());
        sqlTraceList.setRequestId(reqId);
        sqlTraceList.setCmdName(ArthasCmd.sqltracelist.name());
        sqlTraceList.setStatus(1);
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.setErrorCode(0);
        response.setStatus(1);
        // The trace list travels as the response's attachment, with status 1 and error code 0,
        // rather than as message text.
        response.setAttach(sqlTraceList);
        // STOPPED because nothing stays running after the query returns.
        return new DefaultCustomCmdFuture(reqId, ProcessState.STOPPED,response,this,null);
    }

    public String getCmdName() {
        return ArthasCmd.sqltracelist.name();
    }
}
