/*
 * Handles a login for the whole cluster under a per-user global lock. It checks the account
 * against UserPool, then takes one of two paths. If the global login key already exists, it only
 * records the client id, ensures a profiler client and registers a close listener. Otherwise it
 * caches the login key with the profiler name and adds the user to the login set, does the same
 * client steps, sends an RPC login to every other server and starts a 5-second expiry poll.
 * Whenever the future ends with an error, the finally block removes the login key and set entry
 * before unlocking.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.bos.qing.common.framework.manage.IClientClosedListener;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.session.IGlobalQingSession;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.common.thread.DelayedRunnable;
import com.dornemex.bos.qing.common.thread.GlobalScheduledExecutor;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StackTraceUtil;
import com.dornemex.bos.qing.util.StringUtils;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.common.ProfilerGroupHelper;
import com.dornemex.qingprofile.distribute.ProfilerEndpointFactory;
import com.dornemex.qingprofile.distribute.socket.ProfilerEventRemoteExecutor;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerRpcRequest;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;
import com.dornemex.qingprofile.event.model.RpcLoginEvent;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.dornemex.qingprofile.exception.ProfilerException;
import com.dornemex.qingprofile.exception.ProfilerLoginException;
import com.dornemex.qingprofile.interfaces.IProfilerLockerProvider;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.roleuser.UserPool;
import com.dornemex.qingprofile.roleuser.domain.ProfilerUserDomain;
import com.dornemex.qingprofile.roleuser.model.ProfilerUser;
import com.dornemex.qingprofile.web.QProfileClientClosedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 整个集群中的登录处理事件
 */
public class GlobalLoginProfilerEventHandler implements IProfilerEventHandler{

	@Override
	public void handleEvent(ProfilerEvent event) {
		QingContext qingContext = event.getQingContext();
		if(null == qingContext){
			event.getFuture().finishError(ErrorCode.LOGIN_ERROR,"qing context is null,can not get user id");
			return;
		}
		
		String qUserId = qingContext.getUserId();
		IProfilerLockerProvider lockerProvider = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getLockerProvider();
		// The logout handler builds the same key, so login and logout for one user never
		// interleave across servers.
		String lockKey = ProfilerGroupHelper.getCacheKeyWithGroup("qing.profiler.user.login.lock.key-")+qUserId;
		ILock locker = lockerProvider.newGlobalLocker(lockKey);
		try{
			//1、检查当前用户名和密码，如果校验失败则登录失败
			locker.lock();
			ProfilerUser profilerUser = null;
			try{
				// Event data is a two-element array: account name first, password second.
				String[] account = (String[])event.getEventData();
				profilerUser = checkAccess(account[0],account[1]);
			}catch(ProfilerLoginException e){
				event.getFuture().finishError(ErrorCode.LOGIN_ERROR, e.getMessage());
				return;
			}
			
			//2、检查当前用户是否已经有会话上下文，如果是，则直接登录成功，不用在后续同步操作中修改profilerName
			if(checkAlreadyLogin(qUserId)){
				cacheClientId(qingContext.getUserId());
				ProfilerClientPool.newClientIfNotExist(qUserId);
				IClientClosedListener clientClosedListener = new QProfileClientClosedListener(qUserId);
				ClientStateListenerMgr.getInstance().registerListener(clientClosedListener);
				event.getFuture().finishSucceed("login succeed");
				return;
			}
			
			//3、如果用户检查通过，不存在当前用户的会话上下文，那么则在登录profilerName到缓存
			cacheLoginInfo(qUserId,profilerUser.getName());
			cacheClientId(qingContext.getUserId());
			ProfilerClientPool.newClientIfNotExist(qUserId);
			IClientClosedListener clientClosedListener = new QProfileClientClosedListener(qUserId);
			ClientStateListenerMgr.getInstance().registerListener(clientClosedListener);
			
			//4、同步登录信息到集群中其他机器
			loginOnOtherNodes(qingContext.getUserId(),profilerUser);
		
			//5、启动一个延时的线程，每隔5秒跟踪以下当前会话是否已经过期,一旦过期就注销掉当前用户
			scheduleExpireThread(qUserId, qingContext);
			
			event.getFuture().finishSucceed("login succeed");
		}catch(Exception e){
			event.getFuture().finishError(ErrorCode.LOGIN_ERROR,StackTraceUtil.getStackTrace(e));
		}finally{
			//5.1登录失败则清理登录信息
			if(event.getFuture().getErrMsg()!=null){
				removeLoginInfo(qUserId);
			}
		
			//6、释放锁
			locker.unlock();
		}
	}

	/**
	 * Logged in means the group-scoped login key for this user has any non-null value in the
	 * global session.
	 */
	private boolean checkAlreadyLogin(String qUserId) {
		String loginKeyWithUserId = ProfilerGroupHelper.getUserIdLoginKey() + qUserId;
		String value = QingSessionUtil.getGlobalQingSessionImpl().get(loginKeyWithUserId);
		return null != value;
	}

	/**
	 * 延时5秒后跟踪会话对象是否已经失效（过期了）
	 */
	private void scheduleExpireThread(final String userId, QingContext qingContext) {

		// Polls every 5000 ms. While the login key exists the task reschedules itself; once the
		// key is gone, it runs a non-forced logout and stops.
		GlobalScheduledExecutor.schedule(new DelayedRunnable() {
			
			// Built once from the login's context and reused on every poll.
			private ProfilerUserDomain userDomain = new ProfilerUserDomain(qingContext);
			
			@Override
			public long getDelayTime() {
				return 5000l;
			}
			
			@Override
			public void run() {
				IGlobalQingSession globalQingSession = QingSessionUtil.getGlobalQingSessionImpl();
				String value = globalQingSession.get(ProfilerGroupHelper.getUserIdLoginKey() + userId);
				if(StringUtils.isEmpty(value)){
					try {
						userDomain.logout(false);
					} catch (ProfilerException e) {
						LogUtil.error("logout for expired user failed",e);
					}
					return;
				}
				// Rescheduling the same instance keeps the same domain and the same 5000 ms delay.
				GlobalScheduledExecutor.schedule(this);
			}
		});
		
	}

	//其他节点只需要cache用户的名字
	private Set<String> loginOnOtherNodes(String qUserId,ProfilerUser profilerUser) {
		ProfilerEventRemoteExecutor eventRemoteExecutor = new ProfilerEventRemoteExecutor();
		String localIp = ProfilerManager.getLocalProfilerAddress();
		List<String> allIPs = ProfilerEndpointFactory.getProfilerEndpoint().getAllProfilerIPs();
		// Dropping the local address means only other servers receive the RPC; the returned list
		// is changed in place.
		allIPs.remove(localIp);
		Set<String> otherLoginSucceedNodes = new HashSet<String>(3);
		if(allIPs.size()>0){
			RpcLoginEvent loginEvent = new RpcLoginEvent();
			loginEvent.setUserId(qUserId);
			loginEvent.setProfilerName(profilerUser.getName());
			loginEvent.setLoginType(RpcLoginEvent.TYPE_LOGIN);
			for(String otherProfilerServerIp : allIPs){
				ProfilerRpcResponse response = eventRemoteExecutor.executeOnRemote(otherProfilerServerIp, new ProfilerRpcRequest(loginEvent));
				// A node counts as logged in when its response carries no error info.
				if(response.getErrInfo() == null){
					otherLoginSucceedNodes.add(otherProfilerServerIp);
				}
			}
		}
		return otherLoginSucceedNodes;
	}

	/**
	 * Undoes cacheLoginInfo: removes the login key and the user's entry in the login set.
	 */
	private void removeLoginInfo(String qUserId) {
		String loginKeyWithUserId = ProfilerGroupHelper.getUserIdLoginKey() + qUserId;
		QingSessionUtil.getGlobalQingSessionImpl().remove(loginKeyWithUserId);
		QingSessionUtil.getGlobalQingSessionImpl().removeSetValue(ProfilerGroupHelper.getLoginUserIdSetKey(),qUserId);
	}

	private void cacheLoginInfo(String qUserId, String profilerAcctCname) {
		String loginKeyWithUserId = ProfilerGroupHelper.getUserIdLoginKey() + qUserId;
		QingSessionUtil.getGlobalQingSessionImpl().set(loginKeyWithUserId, profilerAcctCname, 1800, TimeUnit.SECONDS);
		QingSessionUtil.getGlobalQingSessionImpl().addToSet(ProfilerGroupHelper.getLoginUserIdSetKey(),qUserId);
	}

	private String getClientIDCacheKey(String qUserId){
		return  "QProfiler.ClientId." + qUserId;
	}
	/**
	 * Appends the current request's client id to a JSON list stored under this key, with no expiry
	 * given. Duplicates are kept, so ["c1"] plus a new c1 becomes ["c1","c1"]. Unlike the login
	 * keys, this key has no group prefix.
	 */
	private void cacheClientId(String qUserId) {
		String key = getClientIDCacheKey(qUserId);
		String clientID = ServerRequestInvokeContext.get().getClientID();
		String clientIdContents = QingSessionUtil.getGlobalQingSessionImpl().get(key);
		List<String> clientIds =null;
		if(null != clientIdContents && !clientIdContents.isEmpty()){
			clientIds = JsonUtil.decodeFromString(clientIdContents,List.class);
		}else{
			clientIds = new ArrayList<String>();
		}
		clientIds.add(clientID);
		QingSessionUtil.getGlobalQingSessionImpl().set(key, JsonUtil.encodeToString(clientIds));
	}
	
	/**
	 * 校验用户账号信息
	 * @return 用户信息
	 * @throws ProfilerLoginException 用户不存在或密码错误
	 */
	protected ProfilerUser checkAccess(String account,String pwd) throws ProfilerLoginException {
		// An unknown account and a wrong password fail separately; the password is compared as a
		// plain string with equals.
		ProfilerUser profilerUser = UserPool.getUser(account);
        if (null == profilerUser) {
            throw new ProfilerLoginException("failed login:invalid user");
        }
        if (!profilerUser.getPassword().equals(pwd)) {
            throw new ProfilerLoginException("failed login:invalid password");
        }
        return profilerUser;
    }
	
}
