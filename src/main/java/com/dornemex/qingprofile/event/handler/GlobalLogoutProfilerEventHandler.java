/*
 * Handles a logout for the whole cluster under the same per-user global lock as login. A
 * non-forced logout is abandoned with LOGOUT_ABANDON if the global login key exists again.
 * Otherwise LocalLogoutProfilerEventHandler runs synchronously with its own future, and any error
 * it reports is copied to this event's future and stops the logout. On success an RPC logout goes
 * to every other server, without checking their replies, and the future finishes succeeded.
 * Exceptions finish the future with LOGIN_ERROR and the stack trace.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.session.IGlobalQingSession;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.StackTraceUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.common.ProfilerGroupHelper;
import com.dornemex.qingprofile.distribute.ProfilerEndpointFactory;
import com.dornemex.qingprofile.distribute.socket.ProfilerEventRemoteExecutor;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerEventType;
import com.dornemex.qingprofile.event.model.ProfilerRpcRequest;
import com.dornemex.qingprofile.event.model.RpcLoginEvent;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.dornemex.qingprofile.interfaces.IProfilerLockerProvider;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.model.ProfilerLogoutInfo;

import java.util.List;

/**
 * 整个集群中的注销处理事件
 */
public class GlobalLogoutProfilerEventHandler implements IProfilerEventHandler{

	@Override
	public void handleEvent(ProfilerEvent event) {
		ProfilerLogoutInfo logoutInfo = (ProfilerLogoutInfo)event.getEventData();
		String userId = logoutInfo.getUserId();
		IProfilerLockerProvider lockerProvider = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getLockerProvider();
		// Same key as in GlobalLoginProfilerEventHandler, so a login and a logout for one user
		// cannot run at once.
		String lockKey = ProfilerGroupHelper.getCacheKeyWithGroup("qing.profiler.user.login.lock.key-")+userId;
		ILock locker = lockerProvider.newGlobalLocker(lockKey);
		try{
			locker.lock();
			//1、如果是非强制注销，在进行登出之前需要检查用户是否激活，如果激活则注销失败
			if(!logoutInfo.isForceLogout()){
				IGlobalQingSession globalQingSession = QingSessionUtil.getGlobalQingSessionImpl();
				String value = globalQingSession.get(ProfilerGroupHelper.getUserIdLoginKey() + userId);
				// A live login key means the user is logged in again, so a non-forced logout must
				// not remove that session; forced logouts skip this check.
				if(null != value){
					event.getFuture().finishError(ErrorCode.LOGOUT_ABANDON,"invalid logout due to login is reactive");
					return;
				}
			}
			//2、执行本地注销
			LocalLogoutProfilerEventHandler localLogoutHandler = new LocalLogoutProfilerEventHandler();
			ProfilerEvent localEvent = new ProfilerEvent(ProfilerEventType.LOGOUT_LOCAL, logoutInfo);
			// The local handler reports only through its future, so it needs a fresh one. Its
			// error code and message are copied out, and other servers are left untouched if it
			// fails.
			localEvent.setFuture(new EventFuture());
			localLogoutHandler.handleEvent(localEvent);
			if(null != localEvent.getFuture().getErrMsg()){
				event.getFuture().finishError(localEvent.getFuture().getErrorCode(),localEvent.getFuture().getErrMsg());
				return;
			}
			//3、注销其他节点
			logoutOnOtherNodes(userId);
			event.getFuture().finishSucceed("logout finish");
		}catch(Exception e){
			event.getFuture().finishError(ErrorCode.LOGIN_ERROR,StackTraceUtil.getStackTrace(e));
		}finally{
			locker.unlock();
		}
	}


	private void logoutOnOtherNodes(String qUserId) {
		ProfilerEventRemoteExecutor eventRemoteExecutor = new ProfilerEventRemoteExecutor();
		String localIp = ProfilerManager.getLocalProfilerAddress();
		List<String> allIPs = ProfilerEndpointFactory.getProfilerEndpoint().getAllProfilerIPs();
		// The local server already logged out above, so it is excluded from the RPC loop.
		allIPs.remove(localIp);
		if(allIPs.size()>0){
			RpcLoginEvent loginEvent = new RpcLoginEvent();
			loginEvent.setUserId(qUserId);
			loginEvent.setLoginType(RpcLoginEvent.TYPE_LOGOUT);
			for(String otherProfilerServerIp : allIPs){
				eventRemoteExecutor.executeOnRemote(otherProfilerServerIp, new ProfilerRpcRequest(loginEvent));
			}
		}
		
	}
	
}
