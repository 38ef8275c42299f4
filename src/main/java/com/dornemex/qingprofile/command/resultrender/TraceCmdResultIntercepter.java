/*
 * Runs the default interception, then rejects trace results that have no method trace entries and
 * gives each remaining result a freshly created trace id.
 */
package com.dornemex.qingprofile.command.resultrender;

import com.dornemex.qingprofile.common.TraceIdUtil;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.cmdresult.TraceCmdResult;

public class TraceCmdResultIntercepter extends DefaultCmdResultIntercepter
{
    @Override
    public boolean intercept(CmdResult cmdResult)
    {
        super.intercept(cmdResult);
        // The cast expects only trace results here; any other CmdResult type throws
        // ClassCastException.
        TraceCmdResult tr = (TraceCmdResult) cmdResult;
        if (tr.getMethodTraceInfos().size() == 0) {
            return false;
        }
        tr.setTraceId(TraceIdUtil.createTraceId());
        return true;
    }
}
