/*
 * Static entry point for the local profiler server. setCurrentArthasServer must install the server
 * before the start, status, shutdown and address calls. The usual order is to register the RPC
 * handler, attach the agent to this JVM, then start the server, which also runs the strategy's
 * post-start hook. Start, status, shutdown and attach synchronize on the class, so they run one at
 * a time.
 */
package com.dornemex.qingprofile;

import com.dornemex.bos.qing.common.rpc.common.QRpcSystem;
import com.dornemex.bos.qing.common.rpc.common.QRpcSystemApp;
import com.dornemex.bos.qing.common.rpc.model.QRpcInvokerInfo;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.common.QingArthasBootStrap;
import com.dornemex.qingprofile.distribute.IProfilerRpcEventHandler;
import com.dornemex.qingprofile.distribute.ProfilerRpcEventHandlerImpl;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.model.ServerStartResult;
import com.dornemex.qingprofile.server.IQingArthasServer;

import java.lang.management.ManagementFactory;

/**
 * 对外提供的profiler接口
 */
public class ProfilerManager {

	private static IQingArthasServer arthasServer;

	/**
	 * do not invoke directly
	 */
	public static void setCurrentArthasServer(IQingArthasServer server){
		arthasServer = server;
	}

	/**
	 * 注册到RPC框架中，以此实现同集群内的请求路由
	 */
	public static void prepareRpcInvoker(){
		// Registers ProfilerRpcEventHandlerImpl under the IProfilerRpcEventHandler interface name
		// in the Qing RPC system.
		QRpcInvokerInfo invokerInfo = QRpcInvokerInfo.invokerOf(
				IProfilerRpcEventHandler.class.getName(),
				new ProfilerRpcEventHandlerImpl(), false);
		QRpcSystem.getSystem(QRpcSystemApp.Qing).registerInvoker(invokerInfo);
	}

	/**
	 * 取得当前JVM进程的pid，并把arthas以agent的形式附着
	 */
	public static synchronized void attachAgent(){
		try {
			String jvmName = ManagementFactory.getRuntimeMXBean().getName();
			LogUtil.info("Qing-Profile: select current jvm :" + jvmName);

			// The runtime name is taken in "pid@host" form, so "1234@host" yields pid 1234; a name
			// in any other form throws and is only logged.
			int pid = Integer.parseInt(jvmName.split("@")[0]);

			QingArthasBootStrap bootStrap = new QingArthasBootStrap();

			bootStrap.attachJar(pid);
		} catch (Throwable e1) {
			LogUtil.error("attch qing profile error", e1);
		}
	}

	/**
	 * attach arthas agent后，激活arthas-core,
	 * 在该函数的返回中，如果成功启动，则需要进行置位，以使之处于可提供服务状态
	 */
	public static synchronized ServerStartResult startLocalArthas() {
		boolean startError = false;

		try {
			ServerStartResult startResult = arthasServer.startArthas();
			if(startResult.isStarted()){
				LogUtil.info("QProfiler->profiler server start succeed");
				// The strategy may supply no server manager, in which case the post-start step is
				// skipped.
				IProfilerServerMgr profilerStartPostHandler = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class)
						.getProfilerServerMgr();
				if(null != profilerStartPostHandler){
					profilerStartPostHandler.afterProfilerStarted();
				}
			}else{
				LogUtil.error("QProfiler->profile server start error,serverIp:" + getLocalProfilerAddress(), startResult.getErr());
			}

			return startResult;
		} catch (Exception e) {
			// Only a thrown exception sets this flag; a result that merely reports not started
			// leaves any running server alone.
			startError = true;
			LogUtil.error("", e);
			ServerStartResult startResult = new ServerStartResult();
			startResult.setStarted(false);
			startResult.setErr(e);
			return startResult;
		} finally{
			//启动时发生错误，需关闭已启动的arthas，以防泄漏
			if(startError && isArthasStarted()){
				shutDown();
			}
		}
	}

	/**
	 * 当前arthas是否已被激活，内置的QingProfileServer是否已提供服务
	 */
	public static synchronized boolean isArthasStarted(){
		return arthasServer.isStarted();
	}

	/**
	 * 关闭当前的profile server,此时不再提供服务，但并不佳binder的卸载
	 */
	public static synchronized void shutDown() {
		arthasServer.shutDown();
	}

	/**
	 * 返回当前服务的IP
	 */
	public static String getLocalProfilerAddress() {
		return arthasServer.getLocalProfilerAddress();
	}
}
