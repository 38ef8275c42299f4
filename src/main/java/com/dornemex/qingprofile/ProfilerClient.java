/*
 * Keeps one TCP connection per user to a profiler command server on the loopback interface, sends
 * command text over it, and registers a control hook for each command that receives middle
 * results, the final response and the process exit. Callers call connect before writing, then
 * submitCmd, which checks the socket, registers the hook and writes the command. After a socket
 * failure submitCmd reconnects once to the telnet port and writes again. The connect and each
 * successful write stamp lastActiveTime, which needReconnect uses to treat an idle connection as
 * stale.
 */
package com.dornemex.qingprofile;

import com.dornemex.bos.qing.common.framework.server.task.AsyncReqInvokeContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.command.CmdResultCacher;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.posthandle.CmdPostHandlerFactory;
import com.dornemex.qingprofile.command.posthandle.IProcessExitHandler;
import com.dornemex.qingprofile.command.resultrender.ICmdResultIntercepter;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.distribute.ServerPortHelper;
import com.dornemex.qingprofile.exception.CmdSubmitException;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResponseFuture;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.control.CmdProcessControlCache;
import com.taobao.arthas.ext.control.CommandProcessControl;
import com.taobao.arthas.ext.control.IProcessTerminator;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * profiler client,use telnet to connect
 */
public class ProfilerClient {

	/**
	 * Streams of the current socket; set by connect and nulled by disconnect, so writeMsg needs a
	 * prior successful connect.
	 */
	private OutputStream output;
	private InputStream input;
	private String userId;
	/**
	 * Read timeout in milliseconds (10 seconds) applied to the socket.
	 */
	private static final int SO_TIMEOUT = 10000;
	/**
	 * -1 means never connected; isNotActiveForLong ignores non-positive values, so a client that
	 * never connected is not counted as idle.
	 */
	private long lastActiveTime = -1L;

	public ProfilerClient(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return this.userId;
	}

	/**
	 * Null whenever there is no connection, which makes isAvailable return false straight away.
	 */
	private Socket socket = null;

	/**
	 * 连接到profiler服务器端
	 */
	public void connect(int port) throws IOException {
		// connect replaces the socket without closing an earlier one, so the callers in this
		// document call disconnect first; on failure the socket is reset to null so the client
		// reads as unavailable.
		try {
			this.socket = new Socket();
			this.socket.setKeepAlive(true);
			this.socket.setSoTimeout(SO_TIMEOUT);
			// Waits at most 5000 ms for the loopback connection.
			this.socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
			this.output = this.socket.getOutputStream();
			this.input = this.socket.getInputStream();
			this.lastActiveTime = System.currentTimeMillis();
		} catch (IOException e) {
			this.socket = null;
			throw e;
		}
	}

	/**
	 * 返回当前的连接是否可用
	 */
	public synchronized boolean isAvailable(){
		if(null == socket){
			return false;
		}
		// Each check below rules out a socket that was connected once but has since been closed or
		// half shut down.
		if(socket.isConnected()){
			try{
				if(socket.getInetAddress() == null){
					return false;
				}

				if(socket.getPort() == 0){
					return false;
				}

				if(socket.getRemoteSocketAddress() == null){
					return false;
				}

				if(socket.isClosed()){
					return false;
				}

				if(socket.isInputShutdown()){
					return false;
				}

				if(socket.isOutputShutdown()){
					return false;
				}

				// Both calls throw IOException on a closed or unconnected socket, which the catch
				// below reports as unavailable.
				socket.getInputStream();
				socket.getOutputStream();

				return true;
			}catch(IOException ioex){
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * 返回当前的连接是否已不可用，且需要重新建立
	 */
	public boolean needReconnect() {
		// True when the socket is unusable or no write has happened for over ten minutes.
		return !isAvailable() || this.isNotActiveForLong();
	}

	private boolean isNotActiveForLong() {
		if (this.lastActiveTime > 0L) {
			long duration = System.currentTimeMillis() - this.lastActiveTime;
			// 600000 ms is ten minutes: with the last write at time t, a check at t + 600001
			// returns true.
			if (duration > 600000L) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 提交arthas命令
	 * @return 命令执行结果的future
	 */
	public synchronized CmdResponseFuture submitCmd(ArthasRuntimeCmd cmd) {
		CmdResponseFuture responseFuture = new CmdResponseFuture();
		// Does not try to connect; it returns an already answered future carrying
		// PROFILE_SERVER_NOT_START.
		if(!isAvailable()){
			String errmsg = "profiler not started,can not execute cmd";
			CmdExecuteResponse response = CmdHelper.buildCmdErrorResponse(errmsg, ErrorCode.PROFILE_SERVER_NOT_START, cmd);
			responseFuture.setResponse(response);
			return responseFuture;
		}
		// The hook is registered before the write and is removed again if the command finally
		// cannot be sent.
		this.addProcessControl(cmd, responseFuture);
		Exception detailException;
		try {
			this.writeMsg(cmd.toTelnetCmd());
			return responseFuture;
		} catch (CmdSubmitException e) {
			detailException = e;
			// Only a SocketException cause leads to one reconnect and one more write; other write
			// failures go straight to the error response.
			if (e.getCause() instanceof SocketException) {
				this.disconnect();
				try {
					// If the reconnect or the second write fails, that exception's message
					// replaces the first one in the error response.
					this.connect(ServerPortHelper.getTelnetPort());
					this.writeMsg(cmd.toTelnetCmd());
					return responseFuture;
				} catch (Exception ex) {
					detailException = ex;
				}
			}

			// Drops the hook so no control is kept for a command that was never sent.
			CmdProcessControlCache.getInstance().remove(cmd.getRequestId(), cmd.getName());
			CmdExecuteResponse response = CmdHelper.buildCmdErrorResponse(detailException.getMessage(), ErrorCode.CMD_SUBMIT_ERROR, cmd);
			responseFuture.setResponse(response);
			return responseFuture;
		}
	}

	/**
	 * 写命令到profiler服务器
	 * @throws CmdSubmitException
	 */
	public synchronized void writeMsg(String msg) throws CmdSubmitException {
		try {
			// Encodes with the platform default charset.
			byte[] bytes = msg.getBytes();
			this.output.write(bytes);
			this.output.flush();
			// Updated only after a successful flush, so failed writes do not reset the idle clock.
			this.lastActiveTime = System.currentTimeMillis();
		} catch (IOException e) {
			throw new CmdSubmitException(e);
		}
	}

	private void addProcessControl(final ArthasRuntimeCmd cmd, final CmdResponseFuture responseFuture) {
		// Request ids with this prefix make the hook match only the prefix plus "-" plus this
		// client's userId.
		final boolean isUsedForAnyClient = cmd.getRequestId().startsWith("Qing_Any_ClientID");
		CmdProcessControlCache.getInstance().addCmdHook(cmd.getRequestId(), cmd.getCmdRealname(), new CommandProcessControl() {
			private IProcessTerminator terminator;
			// Next stamp for an accepted middle result, counting up from 0.
			private int resultVersion = 0;
			private int jobId;
			private ArthasRuntimeCmd runtimeCmd = cmd;
			private String requestId = cmd.getRequestId();
			// Released once by handleProcessExit; waitFinished blocks on it.
			private CountDownLatch endLatch = new CountDownLatch(1);

			public void notifyMiddleResult(CmdResult cmdResult) {
				ICmdResultIntercepter resultRender = CmdHelper.getCmdResultRender(this.runtimeCmd.getCmdType());
				// A result is stamped and cached only when the intercepter for its command type
				// accepts it, so rejected results use no number: accept, reject, accept gives
				// stamps 0 and 1.
				boolean notify = resultRender.intercept(cmdResult);
				if (notify) {
					cmdResult.setStamp(resultVersion++);
					CmdResultCacher.getInstance().cacheResult(cmdResult, runtimeCmd);
				}

			}

			@Override
			public void cancel(int exitCode) {
				// Does nothing until setTerminator has supplied a terminator.
				if(null != this.terminator){
					this.terminator.terminate(exitCode);
				}
			}

			@Override
			public void waitFinished(long timeout, TimeUnit timeUnit) {
				try {
					// Returns on timeout without signalling it to the caller; an interrupt is kept on
					// the thread.
					boolean await = endLatch.await(timeout, timeUnit);
					if(LogUtil.isDebugEnabled()){
						LogUtil.debug("ProfileClient waitFinished : " + await);
					}
				} catch (InterruptedException e) {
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
			public int getJobId() {
				return this.jobId;
			}

			public boolean matchRequest(String requestId) {
				// A null or empty id matches every hook.
				if(null == requestId || requestId.isEmpty()){
					return true;
				}

				if(isUsedForAnyClient){
					return requestId.equals("Qing_Any_ClientID-" + ProfilerClient.this.userId);
				}

				// Otherwise the id must be the current server request's client id or one of its
				// related ids; when this thread has no server context, only the async context's
				// client id counts.
				ServerRequestInvokeContext context = ServerRequestInvokeContext.get();
				if(null == context){
					AsyncReqInvokeContext outerQingThreadContext = AsyncReqInvokeContext.get();
					if(null != outerQingThreadContext && requestId.equals(outerQingThreadContext.getClientID())){
						return true;
					}

					return false;
				}

				if(requestId.equals(context.getClientID())){
					return true;
				}

				return context.getRelativeClientIDs().contains(requestId);
			}

			public void setCmdResponse(CmdExecuteResponse response) {
				// Tags the response, and any attached result, with this node's profiler address.
				response.setSource(ProfilerManager.getLocalProfilerAddress());
				CmdResult attach = response.getAttach();
				if(attach != null) {
					attach.setSource(response.getSource());
				}
				responseFuture.setResponse(response);
			}

			public void handleProcessExit(int exitCode, String message) {
				// Not every command type has an exit handler, so null is skipped.
				IProcessExitHandler exitHandler = CmdPostHandlerFactory.getProcessExitHandler(this.runtimeCmd.getCmdType());
				if(null != exitHandler){
					exitHandler.handleProcessExit(ProfilerClient.this.userId, this.runtimeCmd, exitCode);
				}

				// Builds a response only if none was set before: exit code 0 gives status 1, any
				// other code status 0. The latch is then released even when the exit handler did
				// nothing.
				if(!responseFuture.isDone()){
					CmdExecuteResponse response = new CmdExecuteResponse();
					response.setRequestId(this.requestId);
					response.setCmdName(this.runtimeCmd.getCmdRealname());
					response.setStatus(0 == exitCode ? 1 : 0);
					response.appendResponseMsg(message);
					responseFuture.setResponse(response);
				}
				//支持等待任务完成
				endLatch.countDown();
			}

			// Equals the number of results accepted so far, which is also the next stamp.
			public int getCurrentResultVersion() {
				return resultVersion;
			}
		});
	}

	/**
	 * Closes the socket, then both streams, and nulls all three so isAvailable and connect start
	 * from a clean state.
	 */
	public synchronized void disconnect(){
		try{
			if(null != this.socket){
				this.socket.close();
				closeQuietly(this.input);
				closeQuietly(this.output);
				this.socket = null;
				this.input = null;
				this.output = null;
			}
		}catch(IOException ioex){
			LogUtil.error("",ioex);
		}
	}

	/**
	 * Close errors are ignored because the connection is being dropped anyway.
	 */
	private void closeQuietly(Closeable close) {
		if(null != close){
			try {
				close.close();
			} catch (IOException e) {
			}
		}
	}
}
