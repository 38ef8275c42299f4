/*
 * Collects SQL trace entries through a bounded queue drained by a single background worker and
 * keeps only the slowest of them. The worker started by openTrace ranks each entry by cost in a
 * set of index and cost pairs and stores the full entry in the global session cache. Once the set
 * exceeds maxLimit, it evicts the cheapest entry. getSqlTraceResult reads the costliest entries
 * back from the cache, and the set is guarded by this object's lock, which the worker, the expiry
 * cleaner and readers share.
 */
package com.dornemex.qingprofile.command.impl.sqltrace;

import com.dornemex.bos.qing.common.session.IGlobalQingSession;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class SqlTraceMonitor {
    private static SqlTraceMonitor instance = new SqlTraceMonitor();
    private AtomicBoolean isOpened = new AtomicBoolean(false);
    private AtomicLong indexCounter = new AtomicLong(0);
    /**
     * Holds at most 1000 pending entries; the offer in addTraceInfo silently drops entries when
     * the queue is full.
     */
    private LinkedBlockingQueue<SqlTraceInfo> sqlTraceInfoQueue = new LinkedBlockingQueue<SqlTraceInfo>(1000);
    /**
     * The comparator orders pairs from most to least costly, so the first pair is the slowest and
     * pollLast removes the cheapest.
     */
    private TreeSet<SqlIndexAndCostPair> sqltraceCache = new TreeSet<>(new CostComparetor());
    private volatile long minCost;
    private volatile int maxLimit;
    private IGlobalQingSession session = QingSessionUtil.getGlobalQingSessionImpl();
    private ExecutorService service = Executors.newFixedThreadPool(1);
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    private volatile Future<Void> processThreadFuture = null;

    private SqlTraceMonitor() {
    }

    public static SqlTraceMonitor getInstance() {
        return instance;
    }

    /**
     * 打开异步执行线程
     * @param minCost 最小耗时
     * @param maxLimit 最大记录数目
     */
    public void openTrace(long minCost, int maxLimit) {
        // The thresholds are updated even when tracing is already open, so a repeated call only
        // changes them.
        this.minCost = minCost;
        this.maxLimit = maxLimit;
        if (!this.isOpened.compareAndSet(false, true)) {
            return;
        }
        /*
            如果仍处于运行状态，先等待其一段时间退出
         */
        if (null != this.processThreadFuture) {
            // A worker from an earlier close may still be draining the queue; if it does not
            // finish within 5 seconds, no new worker is submitted.
            if (!this.waitThreadExit(5)) {
                return;
            }
        }
        this.processThreadFuture = this.service.submit(new SqlTraceAsyncHandler());
    }

    /**
     * 关闭异步执行线程
     */
    public void closeTrace() {
        // Clearing the flag lets the worker exit once the queue is empty, and waiting up to 10
        // seconds gives it time to drain.
        this.isOpened.set(false);
        this.waitThreadExit(10);
    }

    /**
     * 等待线程退出
     */
    private boolean waitThreadExit(long timeout) {
        // A timeout or failure is logged and leaves the future in place, so the method returns
        // false.
        if (null != this.processThreadFuture) {
            try {
                this.processThreadFuture.get(timeout, TimeUnit.SECONDS);
                this.processThreadFuture = null;
            } catch (Exception e) {
                LogUtil.error("", e);
            }
        }
        return null == this.processThreadFuture;
    }

    /**
     * 获取执行次数标志
     */
    public long getSqlTraceNextIndex() {
        // Starts at 1 and rises by one per call. Indexes are unique only within this profiler, so
        // cache keys also carry the server address.
        return this.indexCounter.addAndGet(1L);
    }

    /**
     * 获取是否启动了SQLTRACE
     */
    public boolean isTraceOpened() {
        return this.isOpened.get();
    }

    /**
     * 添加sql的trace数据
     */
    public void addTraceInfo(SqlTraceInfo sqlTraceInfo) {
        // Successful statements faster than minCost are dropped, while failed statements are
        // queued whatever their cost.
        if (sqlTraceInfo.getCost() < this.minCost && sqlTraceInfo.getState() == SqlTraceInfo.SUCEED) {
            return;
        }
        this.sqlTraceInfoQueue.offer(sqlTraceInfo);
    }

    /**
     * 获取拦截的sql执行结果
     */
    public synchronized List<SqlTraceInfo> getSqlTraceResult(int maxCount, long minCost) {
        List<SqlTraceInfo> result = new ArrayList<>();
        Iterator<SqlIndexAndCostPair> iterator = this.sqltraceCache.iterator();
        String serverIp = ProfilerManager.getLocalProfilerAddress();
        int count = 0;
        // Walks the set from the costliest pair and stops at the first pair below minCost. Pairs
        // whose cache entry is gone are skipped without counting toward maxCount.
        while (iterator.hasNext() && count < maxCount) {
            SqlIndexAndCostPair item = iterator.next();
            if (item.cost < minCost) {
                break;
            }
            SqlTraceInfo traceData = this.session.getCache(SqlTraceInfo.makeKey(serverIp, item.index),  SqlTraceInfo.class);
            if (null != traceData) {
                result.add(traceData);
                ++count;
            }
        }
        return result;
    }


    private class SqlTraceAsyncHandler implements Callable<Void> {

        public Void call() {
            // Keeps running after close until the queue is empty; the 2-second poll timeout lets
            // it notice the cleared flag while idle.
            while (isOpened.get() || sqlTraceInfoQueue.size() > 0) {
                try {
                    SqlTraceInfo sqlTraceInfo = sqlTraceInfoQueue.poll(2, TimeUnit.SECONDS);
                    if (null == sqlTraceInfo) {
                        continue;
                    }
                    processSqlTraceData(sqlTraceInfo);
                    continue;
                } catch (InterruptedException e) {
                    // 被中断时退出循环
                } catch (Exception e) {
                    LogUtil.warn("QProfiler->handle sql trace data error:" + e.getMessage());
                    continue;
                }
                // Only an InterruptedException reaches here and ends the worker; any other
                // exception is logged and the loop goes on.
                break;
            }
            return null;
        }

        private void processSqlTraceData(SqlTraceInfo sqlTraceInfo) {
            SqlIndexAndCostPair pair = new SqlIndexAndCostPair();
            pair.index = sqlTraceInfo.getIndex();
            pair.cost = sqlTraceInfo.getCost();
            synchronized (SqlTraceMonitor.this) {
                sqltraceCache.add(pair);
            }
            boolean isNeedCache = true;
            synchronized (SqlTraceMonitor.this) {
                // When the new pair pushes the set past maxLimit, the cheapest pair is removed. If
                // that pair is the new one, nothing is cached; otherwise the older entry's cache
                // data is deleted. For example, with maxLimit 2 and costs 50 and 30 stored, a new
                // cost of 10 is discarded, while a new cost of 40 evicts 30.
                if (sqltraceCache.size() > maxLimit) {
                    SqlIndexAndCostPair removed = sqltraceCache.pollLast();
                    if (removed.index != sqlTraceInfo.getIndex()) {
                        session.remove(SqlTraceInfo.makeKey(ProfilerManager.getLocalProfilerAddress(),  removed.index));
                    } else {
                        isNeedCache = false;
                    }

                }
            }
            if (isNeedCache) {
                // Each cached entry gets a one-shot cleaner, scheduled after its timeout, that
                // removes both the cache data and the ranking pair.
                session.setCache(sqlTraceInfo);
                // 设置超期处理
                scheduledExecutorService.schedule(
                    new ExpiredSqlTraceCleaner(pair),
                    sqlTraceInfo.getTimeoutSeconds() * 1000, TimeUnit.MILLISECONDS);
            }
        }

    }

    private static class SqlIndexAndCostPair {
        private long index;
        private long cost;
    }


    private class ExpiredSqlTraceCleaner implements Runnable {

        private SqlIndexAndCostPair expireSqlTrace;

        public ExpiredSqlTraceCleaner(SqlIndexAndCostPair expireSqlTrace) {
            this.expireSqlTrace = expireSqlTrace;
        }

        public void run() {
            LogUtil.info("QProfiler->sql trace data time out ,and now to be clear");
            session.remove(SqlTraceInfo.makeKey( ProfilerManager.getLocalProfilerAddress(),  this.expireSqlTrace.index));
            synchronized (SqlTraceMonitor.this) {
                sqltraceCache.remove(this.expireSqlTrace);
            }
        }
    }


    // 按耗时降序排列，耗时相同时按index区分
    private static class CostComparetor implements Comparator<SqlIndexAndCostPair> {

        public int compare(SqlIndexAndCostPair o1, SqlIndexAndCostPair o2) {
            long o1Value = o1.cost;
            long o2Value = o2.cost;
            long diff = o1Value - o2Value;
            if (diff == 0) {
                // Equal costs fall back to index, so distinct statements with the same cost are
                // both kept in the TreeSet instead of being treated as duplicates.
                return Long.compare(o1.index, o2.index);
            } else if (diff > 0) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}
