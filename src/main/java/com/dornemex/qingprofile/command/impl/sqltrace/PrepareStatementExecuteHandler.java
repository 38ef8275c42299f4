/*
 * Acts as a dynamic proxy handler that records each execute-style call on a statement as a SQL
 * trace entry. Such calls are timed and tagged with the SQL text, the local profiler address and
 * the start time, then handed to the shared SqlTraceMonitor. Calls to any other method go straight
 * to the target without tracing.
 */
package com.dornemex.qingprofile.command.impl.sqltrace;

import com.dornemex.bos.qing.util.DateUtils;
import com.dornemex.bos.qing.util.StackTraceUtil;
import com.dornemex.qingprofile.ProfilerManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class PrepareStatementExecuteHandler  implements InvocationHandler {
    private Object target;
    private String sql;

    public PrepareStatementExecuteHandler(String sql, Object target) {
        this.target = target;
        this.sql = sql;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Matching is by name prefix, so any method whose name starts with execute is traced.
        if (!method.getName().startsWith("execute")) {
            return method.invoke(this.target, args);
        } else {
            SqlTraceInfo sqlTraceInfo = new SqlTraceInfo();
            sqlTraceInfo.setSql(this.sql);
            sqlTraceInfo.setServerIp(ProfilerManager.getLocalProfilerAddress());
            long begin = System.currentTimeMillis();
            Date date = new Date(begin);
            sqlTraceInfo.setStartTime(DateUtils.getDate2Str("yyyy-MM-dd HH:mm:ss", date));
            Throwable targetException = null;
            Object result = null;
            try {
                result = method.invoke(this.target, args);
                sqlTraceInfo.setState(SqlTraceInfo.SUCEED);
            } catch (InvocationTargetException e) {
                targetException = e.getTargetException();
                sqlTraceInfo.setErrorStack(StackTraceUtil.getStackTrace(targetException));
                sqlTraceInfo.setState(SqlTraceInfo.FAILED);
            }

            long end = System.currentTimeMillis();
            // The index is drawn after execution finishes, so entries are numbered in completion
            // order, not start order.
            sqlTraceInfo.setIndex(SqlTraceMonitor.getInstance().getSqlTraceNextIndex());
            sqlTraceInfo.setCost(end - begin);
            SqlTraceMonitor.getInstance().addTraceInfo(sqlTraceInfo);
            if (null != targetException) {
                throw targetException;
            } else {
                return result;
            }
        }
    }
}
