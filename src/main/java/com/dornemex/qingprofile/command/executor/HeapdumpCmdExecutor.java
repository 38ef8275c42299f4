/*
 * Starts a heap dump in the background and returns at once with a placeholder result. Progress is
 * shared through the global session. The request id is added to a tracking set, and the
 * placeholder JSON is stored under a per-request key for 60 minutes. A background worker then
 * takes a cluster-wide lock so only one dump runs at a time. It runs the realtime dump through the
 * parent executor and overwrites the same key with the finished result (status 1) or an error
 * (status 0). Readers poll that key by request id to learn the outcome.
 */
package com.dornemex.qingprofile.command.executor;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.lock.LockFactory;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.ThreadPoolManage;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.HeapDumpResult;

import java.util.concurrent.TimeUnit;

/**
 * 异步dump内存，封装dump内存的锁
 * <br>因为dump内存涉及到阻塞保存应用内存的结果，所以限制集群级的dump命令互斥执行。
 * 由于dump内存是异步的，需要一些中转实现，传输结果。
 */
public class HeapdumpCmdExecutor extends RealtimeCmdExecutor {

    @Override
    public CmdExecuteResponse execute(CmdRequest cmdRequest) {
        //异步执行dump本地内存命令，先返回等待中的dump结果
        String requestId = cmdRequest.getRequestId();

        CmdExecuteResponse response = new CmdExecuteResponse();
        response.setRequestId(requestId);
        response.setCmdName(ArthasCmd.heapdump.name());
        response.setSource(ProfilerManager.getLocalProfilerAddress());
        response.setErrorCode(0);
        response.setStatus(1);
        HeapDumpResult heapDumpResult = new HeapDumpResult();
        heapDumpResult.setSource(response.getSource());
        //waiting for dump complete
        heapDumpResult.setStatus(2);
        heapDumpResult.setRequestId(requestId);
        heapDumpResult.setStamp(System.currentTimeMillis());
        response.setAttach(heapDumpResult);

        String jsonValue = JsonUtil.encodeToString(heapDumpResult);

        // Collects every dump request id in one set with a 60-minute expiry, so pending dumps can
        // be listed without knowing their ids in advance.
        QingSessionUtil.getGlobalQingSessionImpl().addToSet("qing.profiler.heapdump.cmd.requestIds", new
                String[]{requestId}, 60 ,TimeUnit.MINUTES );

        String dumpResultKey = "qing.profiler.heapdump-" + requestId;
        // Written before the worker is submitted, so a reader always finds the waiting record
        // first and the worker's write replaces it afterwards.
        QingSessionUtil.getGlobalQingSessionImpl().set(dumpResultKey, jsonValue, 60,
                TimeUnit.MINUTES);

        //开启线程进行异步dump操作，使用全局锁保证同一时间只有一个dump操作执行
        //这里不涉及到更新cmd的命令结束标识,dump完毕，后台根据requestId获取到dump任务是完毕的
        ThreadPoolManage.submit(ThreadPoolManage.QingThreadPoolName.QING_RUN_IN_BACKGROUND_HANDLER, new
                DumpWorker(cmdRequest));
        // The caller gets this waiting response while the dump may still be running or not yet
        // started.
        return response;
    }

    /**
     * Inner class so it can call the outer class's parent execute and the shared error builder.
     * Each instance handles one request.
     */
    private class DumpWorker implements Runnable{
        private CmdRequest cmdRequest = null;

        public DumpWorker(CmdRequest cmdRequest){
            this.cmdRequest = cmdRequest;
        }

        @Override
        public void run() {
            ILock lock= LockFactory.createGlobalLock("qing.profiler.cmd.heapdump.lock");
            CmdExecuteResponse response =null;
            boolean succeed = false;
            try{
                // The lock is tried once without waiting. If another node or thread holds it, this
                // request fails instead of queuing.
                succeed = lock.tryLock();
                if(succeed){
                    // Calls RealtimeCmdExecutor's execute, which performs the blocking dump. This
                    // class's own execute would only schedule another worker.
                    response = HeapdumpCmdExecutor.super.execute(cmdRequest);
                    if(response.getStatus() == 1){
                        // Assumes a successful heapdump response always carries a HeapDumpResult
                        // attach.
                        HeapDumpResult dumpResult = (HeapDumpResult)response.getAttach();
                        dumpResult.setRequestId(response.getRequestId());
                        dumpResult.setCmdName(ArthasCmd.heapdump.name());
                        dumpResult.setStamp(System.currentTimeMillis());
                        dumpResult.setStatus(1);
                        String jsonValue = JsonUtil.encodeToString(dumpResult);
                        String dumpResultKey = "qing.profiler.heapdump-" + cmdRequest.getRequestId();
                        QingSessionUtil.getGlobalQingSessionImpl().set(dumpResultKey, jsonValue,
                                60, TimeUnit.MINUTES);
                    } else {
                        HeapDumpResult dumpResult = buildErrorDump(response.getResponse(), cmdRequest);
                        String jsonValue = JsonUtil.encodeToString(dumpResult);
                        String dumpResultKey = "qing.profiler.heapdump-" + cmdRequest.getRequestId();
                        QingSessionUtil.getGlobalQingSessionImpl().set(dumpResultKey, jsonValue,
                                60, TimeUnit.MINUTES);
                    }
                } else {
                    // The session write in this branch and in the exception branch passes no
                    // expiry, unlike the two branches above.
                    HeapDumpResult dumpResult = buildErrorDump("another heap dump task is running", cmdRequest);
                    String jsonValue = JsonUtil.encodeToString(dumpResult);
                    String dumpResultKey = "qing.profiler.heapdump-" + cmdRequest.getRequestId();
                    QingSessionUtil.getGlobalQingSessionImpl().set(dumpResultKey, jsonValue);
                }
            }catch (Exception e){
                // The exception class name is added so that a null message still gives a readable
                // error.
                HeapDumpResult dumpResult = buildErrorDump(e.getClass().getName() +":"+ e.getMessage(), cmdRequest);
                String jsonValue = JsonUtil.encodeToString(dumpResult);
                String dumpResultKey = "qing.profiler.heapdump-" + cmdRequest.getRequestId();
                QingSessionUtil.getGlobalQingSessionImpl().set(dumpResultKey, jsonValue);
            }finally {
                // Unlocks only a lock this thread acquired.
                if (succeed) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Status 0 marks failure. The source is the local address, so the poller can tell which node
     * failed.
     */
    private HeapDumpResult buildErrorDump(String errorInfo, CmdRequest request){
        HeapDumpResult dumpResult = new HeapDumpResult();
        dumpResult.setStamp(System.currentTimeMillis());
        dumpResult.setRequestId(request.getRequestId());
        dumpResult.setSource(ProfilerManager.getLocalProfilerAddress());
        dumpResult.setCmdName(request.getCmd().name());
        dumpResult.setStatus(0);
        dumpResult.setErrMsg(errorInfo);
        return dumpResult;
    }
}
