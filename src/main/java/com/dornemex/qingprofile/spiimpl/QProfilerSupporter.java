/*
 * Wraps a PreparedStatement in a dynamic proxy with the SQL-trace handler, given the statement's
 * SQL, but only while SQL tracing is switched on. Otherwise it hands back the original statement
 * unchanged.
 */
package com.dornemex.qingprofile.spiimpl;

import com.dornemex.bos.qing.common.spi.IQProfilerSupporter;
import com.dornemex.qingprofile.command.impl.sqltrace.PrepareStatementExecuteHandler;
import com.dornemex.qingprofile.command.impl.sqltrace.SqlTraceMonitor;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;

public class QProfilerSupporter implements IQProfilerSupporter {
    @Override
    public PreparedStatement makeProxy(String sql, PreparedStatement preparedStatement) {
        if(SqlTraceMonitor.getInstance().isTraceOpened()) {
            PrepareStatementExecuteHandler handler = new PrepareStatementExecuteHandler(sql, preparedStatement);
            // The proxy implements only PreparedStatement, so callers cannot cast the result to
            // any driver-specific statement class.
            return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class[]{PreparedStatement.class}, handler);
        }else{
            return preparedStatement;
        }
    }
}
