/*
 * Handles profiler user sessions. Login and logout become events pushed through the synchronous
 * dispatcher and then awaited on their EventFuture. Login state is read from the global Qing
 * session, where one set holds the logged-in user ids and a per-user key, the login prefix plus
 * the user id, maps each id to a profiler user name.
 */
package com.dornemex.qingprofile.extimpl;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.qingprofile.common.ProfilerGroupHelper;
import com.dornemex.qingprofile.event.manager.ProfilerEventSyncDispather;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerEventType;
import com.dornemex.qingprofile.exception.ProfilerLoginException;
import com.dornemex.qingprofile.interfaces.IProfilerUserMgr;
import com.dornemex.qingprofile.model.ProfilerLogoutInfo;
import com.dornemex.qingprofile.roleuser.UserPool;
import com.dornemex.qingprofile.roleuser.model.ProfilerUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Profiler用户登录、登出及登录状态查找
 */
public class ProfilerUserMgr implements IProfilerUserMgr {
	@Override
	public void loginGlobal(QingContext qingContext, String account, String pwd) throws ProfilerLoginException {
		// The credentials travel as a two-element array, account first and password second.
		ProfilerEvent profilerEvent = new ProfilerEvent(ProfilerEventType.LOGIN_GLOBAL, new String[] { account, pwd });
		profilerEvent.setQingContext(qingContext);
		// The returned future is not kept here; it is read back from the event, where pushEvent
		// attached it.
		ProfilerEventSyncDispather.getInstance().pushEvent(profilerEvent);
		try {
			EventFuture eventFuture = profilerEvent.getFuture();
			// Waits at most 60 * 1000 = 60000 ms, one minute; false means the handler had not
			// finished by then.
			boolean succeed = eventFuture.waitFinish(60 * 1000);
			if (!succeed) {
				throw new ProfilerLoginException("login time out");
			}
			String errMsg = eventFuture.getErrMsg();
			// Failure is detected only by a non-null message from finishError; the error code is
			// not consulted.
			if (null != errMsg) {
				throw new ProfilerLoginException("login failed, errMsg:" + errMsg);
			}
		} catch (InterruptedException e) {
			throw new ProfilerLoginException("login failed", e);
		}
	}

	@Override
	public void logoutGlobal(String qUserId, boolean forceLogout) {
		ProfilerLogoutInfo logoutInfo = new ProfilerLogoutInfo();
		logoutInfo.setUserId(qUserId);
		logoutInfo.setForceLogout(forceLogout);
		ProfilerEvent event = new ProfilerEvent(ProfilerEventType.LOGOUT_GLOBAL, logoutInfo);
		EventFuture eventFuture = ProfilerEventSyncDispather.getInstance().pushEvent(event);
		try {
			// Waits with no timeout, so logout blocks until the handler finishes the future.
			eventFuture.waitFinish();
		} catch (InterruptedException e) {
			// ignore it
		}
	}

	@Override
	public void logoutLocal(String qUserId) {
		ProfilerLogoutInfo logoutInfo = new ProfilerLogoutInfo();
		logoutInfo.setUserId(qUserId);
		// Local logout always forces, unlike logoutGlobal, which passes the caller's flag through.
		logoutInfo.setForceLogout(true);
		ProfilerEvent event = new ProfilerEvent(ProfilerEventType.LOGOUT_LOCAL, logoutInfo);
		EventFuture eventFuture = ProfilerEventSyncDispather.getInstance().pushEvent(event);
		try {
			eventFuture.waitFinish();
		} catch (InterruptedException e) {
			// ignore it
		}
	}

	@Override
	public boolean checkLoginState(String userId) {
		// A linear scan over a list rebuilt from the session on each call.
		return getLoginedUsers().contains(userId);
	}

	@Override
	public List<String> getLoginedUsers() {
		String[] userIds = QingSessionUtil.getGlobalQingSessionImpl()
				.getSetValues(ProfilerGroupHelper.getLoginUserIdSetKey());
		if (null == userIds || userIds.length == 0) {
			// Returns the shared immutable empty list, so callers must not add to it.
			return Collections.emptyList();
		}
		List<String> userList = new ArrayList<String>(5);
		for (String usrId : userIds) {
			userList.add(usrId);
		}
		return userList;
	}

	@Override
	public ProfilerUser getProfileUser(String qUserId) throws ProfilerLoginException {
		String profileUserName = QingSessionUtil.getGlobalQingSessionImpl()
				.get(ProfilerGroupHelper.getUserIdLoginKey() + qUserId);
		if (null != profileUserName) {
			// The session stores only the profiler user name; UserPool resolves that name to the
			// user object.
			return UserPool.getUser(profileUserName);
		} else {
			throw new ProfilerLoginException("not logined");
		}
	}
}
