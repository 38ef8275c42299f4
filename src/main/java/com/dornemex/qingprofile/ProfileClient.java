/*
 * Holds one user's telnet session to a command server on the local host and runs commands over it
 * asynchronously. connect opens the socket and sets lastActiveTime. writeMsg refreshes that time,
 * and isAvailable checks it, so a session with no writes for 180 seconds counts as expired.
 * submitCmd registers a CommandProcessControl callback in the shared CmdProcessControlCache before
 * it writes the command, so output for that request can complete the returned CmdResponseFuture.
 * stopNonRealtimeCmd looks up that callback, sends a kill for its job id and waits up to ten
 * seconds for the process to exit.
 */
package com.dornemex.qingprofile;

import com.dornemex.bos.qing.common.framework.server.task.AsyncReqInvokeContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.command.CmdResultCacher;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.posthandle.CmdPostHandlerFactory;
import com.dornemex.qingprofile.command.posthandle.IProcessExitHandler;
import com.dornemex.qingprofile.command.resultrender.ICmdResultIntercepter;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.exception.CmdSubmitException;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResponseFuture;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.control.CmdProcessControlCache;
import com.taobao.arthas.ext.control.CommandProcessControl;
import com.taobao.arthas.ext.control.IProcessTerminator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.telnet.TelnetClient;

public class ProfileClient {
    /**
     * Stays null until connect runs, and isAvailable reports false while it is null.
     */
    private TelnetClient telnetClient;
    /**
     * Taken from the socket in connect. writeMsg writes here, so connect must run before any
     * write; submitCmd ensures this through its isAvailable check.
     */
    private OutputStream out;
    private String userId;
    /**
     * Set in milliseconds by connect and by each successful write. Reading output does not refresh
     * it, so only outbound traffic keeps the session alive.
     */
    private long lastActiveTime;
    /**
     * Only stored and returned by this class.
     */
    private String loginEpoch;

    public ProfileClient(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getLoginEpoch() {
        return loginEpoch;
    }

    public void setLoginEpoch(String loginEpoch) {
        this.loginEpoch = loginEpoch;
    }

    //port为默认的telnet端口
    public void connect(int port) throws IOException {
        // Each connect creates a fresh client. The pool calls disconnect first, so the previous
        // socket is closed before this field is replaced.
        telnetClient = new TelnetClient();
        // Five-second connect timeout; on failure the IOException reaches the caller.
        telnetClient.setConnectTimeout(5000);
        // Always connects to the loopback address; only the port varies.
        telnetClient.connect("127.0.0.1", port);
        telnetClient.setKeepAlive(true);
        out = telnetClient.getOutputStream();
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * 判断连接是否还处于有效状态（空闲超过180秒视为无效）
     */
    public synchronized boolean isAvailable()
    {
        if (null == telnetClient)
            return false;
        if (telnetClient.isAvailable()) {
            // Example: the last write was at t=0. A check at 179999 ms reports available, and a
            // check at 180000 ms reports expired.
            long idleTime = System.currentTimeMillis() - lastActiveTime;
            if (idleTime >= 180000L)
                return false;
            return true;
        }
        return false;
    }

    /**
     * 提交指令执行，所有指令均异步执行
     * @param cmd 执行指令
     * @return 将指令执行结果封装后返回
     */
    public synchronized CmdResponseFuture submitCmd(ArthasRuntimeCmd cmd) {
        CmdResponseFuture responseFuture = new CmdResponseFuture();
        // On a dead session the future is completed at once with error code 5001001. No callback
        // is registered and nothing is written.
        if (!isAvailable())
        {
            String errmsg = "profiler not started,can not execute cmd";
            CmdExecuteResponse response = CmdHelper.buildCmdErrorResponse(errmsg, 5001001,cmd);
            responseFuture.setResponse(response);
            return responseFuture;
        }
        // Registered before the write, so a callback already exists when the server's output for
        // this request comes back.
        addProcessControl(cmd, responseFuture);
        try
        {
            writeMsg(cmd.toTelnetCmd());
        } catch (CmdSubmitException e) {
            // On a failed write, drops the cache entry for this request and completes the future
            // with the exception's message and error code.
            CmdProcessControlCache.getInstance().remove(cmd.getRequestId(),cmd.getName());
            CmdExecuteResponse response = CmdHelper.buildCmdErrorResponse(e.getMessage(),e.getErrorCode(),cmd);
            responseFuture.setResponse(response);
            return responseFuture;
        }
        return responseFuture;
    }

    public synchronized void writeMsg(String msg) throws CmdSubmitException {
        try{
            // getBytes with no argument encodes with the platform default charset.
            byte[] bytes = msg.getBytes();
            out.write(bytes);
            out.flush();
            // Activity is stamped only after the flush succeeds, so a failed write does not extend
            // the idle window.
            lastActiveTime = System.currentTimeMillis();
        }catch (IOException e) {
            throw new CmdSubmitException(e);
        }
    }

    public synchronized CmdExecuteResponse stopNonRealtimeCmd(ArthasRuntimeCmd arthasRuntimeCmd)
    {
        // Looked up by request id and real command name, the key that addProcessControl registers
        // under.
        CommandProcessControl control = CmdProcessControlCache.getInstance().getCmdHook(arthasRuntimeCmd.getRequestId(),arthasRuntimeCmd.getCmdRealname());
        if (null != control) {
            try {
                // A kill with the job id reported back for this command, ended by CRLF like any
                // telnet line.
                String killJobCmd = "kill " + control.getJobId() + "\r\n";
                writeMsg(killJobCmd);
            } catch (CmdSubmitException e) {
                // If the kill cannot be sent, terminates the process locally through cancel(0).
                // That does nothing if no terminator was ever set.
                control.cancel(0);
            }
            // Blocks up to ten seconds for handleProcessExit to release the latch, and returns
            // either way.
            control.waitFinished(10L, TimeUnit.SECONDS);
        }
        // This success response is built whether or not a control was found or the process
        // actually ended.
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.appendResponseMsg("stop succeed:" + arthasRuntimeCmd.getName() + ",requestId:"+arthasRuntimeCmd.getRequestId());
        response.setStatus(1);
        return response;
    }

    private void addProcessControl(ArthasRuntimeCmd cmd, CmdResponseFuture responseFuture) {

        // A shutdown gets no callback, so its future is never completed by one.
        if (cmd.getCmdType() == ArthasCmd.shutdown) { //如果是关闭指令，则不需要回调，避免阻塞
            return;
        }
        // Computed once here and captured by the callback's matchRequest.
        boolean isUsedForAnyClient = cmd.getRequestId().startsWith("Qing_Any_ClientID");
        CmdProcessControlCache.getInstance().addCmdHook(cmd.getRequestId(),cmd.getCmdRealname(),new CommandProcessControl() {
            private IProcessTerminator terminator ;
            // Counter for stamps on results that passed the intercepter; it is read through
            // getCurrentResultVersion.
            private int resultVersion=0;
            private int jobId;
            private ArthasRuntimeCmd runtimeCmd = cmd;
            // Count of one, released only by handleProcessExit.
            private CountDownLatch endLatch = new CountDownLatch(1);

            public void notifyMiddleResult(CmdResult cmdResult)
            {
                ICmdResultIntercepter resultRender = CmdHelper.getCmdResultRender(runtimeCmd.getCmdType());
                boolean notify = resultRender.intercept(cmdResult);
                //如果通知，则更新版本号并缓存相关内容
                if (notify) {
                    // Example: the first result the intercepter passes gets stamp 0 and the next
                    // gets 1. Results it filters out use no number.
                    cmdResult.setStamp(resultVersion++);
                    CmdResultCacher.getInstance().asyncCacheResult(cmdResult,runtimeCmd);
                }
            }

            @Override
            public void cancel(int exitCode) {
                if (null!= terminator) {
                    terminator.terminate(exitCode);
                }
            }

            @Override
            public void waitFinished(long timeout, TimeUnit timeUnit) {
                try {
                    boolean await = endLatch.await(timeout,timeUnit);
                    if (LogUtil.isDebugEnabled()) {
                        LogUtil.debug("ProfileClient waitFinished : " + await);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers up the stack still see it.
                    Thread.currentThread().interrupt();
                }
            }

            public void setTerminator(IProcessTerminator processTerminator) {
                this.terminator = processTerminator;
            }

            public void setJobId(int jobId) {
                this.jobId = jobId;
            }

            @Override
            public int getJobId(){
                return jobId;
            }

            public boolean matchRequest(String requestId) {
                // A null or empty request id matches every request.
                if (null == requestId || requestId.isEmpty()) {
                    return true;
                }
                //特殊请求，如果是qing的公共clientID，那么此处就会传递进来
                if (isUsedForAnyClient) {
                    // For the shared client id, only the exact "Qing_Any_ClientID-" prefix plus
                    // this client's user id matches.
                    return requestId.equals("Qing_Any_ClientID-"+ProfileClient.this.userId);
                }
                // Uses the current server request context when present, and falls back to the
                // async context when it is absent.
                ServerRequestInvokeContext context = ServerRequestInvokeContext.get();
                if (null == context) {
                    //异步场景
                    AsyncReqInvokeContext outerQingThreadContext = AsyncReqInvokeContext.get();
                    if (null != outerQingThreadContext && requestId.equals(outerQingThreadContext.getClientID())) {
                        return true;
                    }

                    return false;
                }
                if (requestId.equals(context.getClientID())) {
                    return true;
                }
                // Otherwise the id matches only if it is among the context's related client ids.
                return context.getRelativeClientIDs().contains(requestId);
            }

            public void setCmdResponse(CmdExecuteResponse response)
            {
                // Tags the response with the local profiler address before completing the future
                // that submitCmd returned.
                response.setSource(ProfilerManager.getLocalProfilerAddress());
                responseFuture.setResponse(response);
            }

            public void handleProcessExit(int exitCode) {
                IProcessExitHandler exitHandler = CmdPostHandlerFactory.getProcessExitHandler(runtimeCmd.getCmdType());
                if (null !=exitHandler) {
                    exitHandler.handleProcessExit(ProfileClient.this.userId,runtimeCmd,exitCode);
                }
                // Counted down after the exit handler runs, so waitFinished returns only once
                // post-handling is done.
                endLatch.countDown();
            }

            public int getCurrentResultVersion() {
                return resultVersion;
            }
        });
    }

    public synchronized void disconnect()
    {
        try {
            // Only closes a connected client. The field is kept, so later isAvailable calls report
            // false, and IO errors are logged rather than thrown.
            if (null != telnetClient && telnetClient.isConnected()) {
                telnetClient.disconnect();
            }
        } catch (IOException e) {
            LogUtil.error("",e);
        }
    }


}
