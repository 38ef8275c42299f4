/*
 * Represents one traced SQL execution. It is cached in the global session under a key built from
 * the server address and the per-profiler index, serialized to and from JSON, and expires from the
 * cache after one day.
 */
package com.dornemex.qingprofile.command.impl.sqltrace;

import com.dornemex.bos.qing.common.cache.ISessionCacheable;
import com.dornemex.bos.qing.util.JsonUtil;

public class SqlTraceInfo implements ISessionCacheable {

    /**
     * These are the values for state. The monitor drops fast entries only when their state is
     * SUCEED, so FAILED entries are kept whatever their cost.
     */
    public static final int SUCEED = 0;
    public static final int FAILED = 1;
    private String sql;

    /**
     * 报错堆栈
     */
    private String errorStack;

    /**
     * sql的耗时
     */
    private long cost;

    /**
     * sql在那台机器执行的
     */
    private String   serverIp;

    /**
     * 执行时间
     */
    private String   startTime;

    /**
     * sql的执行标志 0为成功， 1 为失败
     */
    private int   state;

    /**
     * 每个sql在一个profiler上面都有一个index类标识
     */
    private long index;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getErrorStack() {
        return errorStack;
    }

    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    @Override
    public String getCacheKey() {
        // For example, server host1 with index 42 gives QSqlTrace_host1_42. The monitor rebuilds
        // the same key through makeKey to read or remove entries, so both must stay in step.
        return makeKey(serverIp, index);
    }

    @Override
    public String toJson() {
        return JsonUtil.encodeToString(this);
    }

    @Override
    public ISessionCacheable fromJson(String json) {
        return JsonUtil.decodeFromString(json, this.getClass());
    }

    // 超时时间定为一天
    @Override
    public int getTimeoutSeconds() {
        // This is 86400 seconds. The monitor also uses it to schedule removal of the cached entry
        // and its ranking pair.
        return 24 * 60 * 60;
    }


    public static String makeKey(String serverIp, long index) {
        return "QSqlTrace_" + serverIp + "_" + index;
    }
}
