/*
 * Login or logout request naming a user and a profiler. The constants give the two loginType
 * values, 1 and -1, and an unset loginType stays 0, which is neither.
 */
package com.dornemex.qingprofile.event.model;

public class RpcLoginEvent {
	public static final int TYPE_LOGIN = 1;
	public static final int TYPE_LOGOUT = -1;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getProfilerName() {
		return profilerName;
	}

	public void setProfilerName(String profilerName) {
		this.profilerName = profilerName;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	private String userId;
	private String profilerName;
	private int loginType;
}
