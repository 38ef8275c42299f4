/*
 * Handles the sqltrace command. The -c/--cost option sets a minimum cost and -m/--limit sets how
 * many SQL entries to keep. runCustomCommand either rejects the limit or opens tracing on the
 * shared SqlTraceMonitor. A successful call returns a RUNNING future, and cancelling that future
 * closes the trace; an error returns a STOPPED future.
 */
package com.dornemex.qingprofile.command.impl.sqltrace;

import com.dornemex.qingprofile.command.impl.CommonCustomCmd;
import com.dornemex.qingprofile.command.impl.DefaultCustomCmdFuture;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.custom.CustomCommand;
import com.taobao.arthas.ext.custom.ICustomCmdFuture;
import com.taobao.arthas.ext.custom.ProcessState;

import java.util.Date;

import com.taobao.middleware.cli.annotations.Description;
import com.taobao.middleware.cli.annotations.Name;
import com.taobao.middleware.cli.annotations.Option;

@Name("sqltrace")
public class SqlTraceCommand extends CommonCustomCmd {

    //最多同时追踪500条SQL
    private static final int MAX_SQL_COUNTER = 500;

    //最小耗时
    private long cost = 1000;

    //最大记录SQL的条目数
    private int maxLimit = 100;

    @Option(shortName = "c", longName = "cost")
    @Description("min cost for sql")
    public void setCost(long cost) {
        this.cost = cost;
    }


    @Option(shortName = "m", longName = "limit")
    @Description("max sql limit")
    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
    }

    @Override
    protected ICustomCmdFuture runCustomCommand(String reqId) {
        // Example: 499 is accepted, while 500 or more returns the error response and leaves the
        // monitor untouched.
        if (maxLimit >= MAX_SQL_COUNTER) {
            return returnErrorResponse(reqId,"illegal parameter value ,cannot exceed "+MAX_SQL_COUNTER);
        }
        // Opens tracing with the cost and limit as injected for this call.
        SqlTraceMonitor.getInstance().openTrace(cost,maxLimit);
        return returnSucceedResponse(reqId);
    }

    private ICustomCmdFuture returnErrorResponse(String reqId,String errorMsg) {
        CmdExecuteResponse cmdResult = new CmdExecuteResponse();
        cmdResult.setResponse(errorMsg);
        cmdResult.setStamp(System.currentTimeMillis());
        cmdResult.setRequestId(reqId);
        cmdResult.setCmdName(ArthasCmd.sqltrace.name());
        // Status 0 marks the error, while returnSucceedResponse sets 1.
        cmdResult.setStatus(0);
        return new CmdFuture(reqId, ProcessState.STOPPED,cmdResult,this,null);
    }

    private ICustomCmdFuture returnSucceedResponse(String reqId) {
        CmdExecuteResponse cmdResult = new CmdExecuteResponse();
        cmdResult.setResponse("sql trace cmd execute succeed");
        cmdResult.setStamp(System.currentTimeMillis());
        cmdResult.setRequestId(reqId);
        cmdResult.setCmdName(ArthasCmd.sqltrace.name());
        cmdResult.setStatus(1);
        // Reported as RUNNING because the trace stays open until this future is cancelled.
        return new CmdFuture(reqId, ProcessState.RUNNING,cmdResult,this,null);
    }



    /**
     * Only cancel is overridden, so cancelling the sqltrace future also stops tracing.
     */
    private static class CmdFuture extends DefaultCustomCmdFuture
    {

        public CmdFuture(String executionId, ProcessState processState, CmdExecuteResponse response, CustomCommand customCommand, Date timeoutDate) {
            super(executionId, processState, response, customCommand, timeoutDate);
        }

        //指令取消时，关闭监听
        @Override
        public void cancel() {
            // Closes the trace on the shared monitor, whichever request opened it.
            SqlTraceMonitor.getInstance().closeTrace();
        }
    }

    public String getCmdName() {
        return ArthasCmd.sqltrace.name();
    }
}
