/*
 * A mutable holder for one logout event. Until the setters run, the user id is null and the force
 * flag is false.
 */
package com.dornemex.qingprofile.model;

/**
 * 登出事件的数据：登出的用户，以及是否强制登出
 */
public class ProfilerLogoutInfo {
    private String userId;
    private boolean forceLogout;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isForceLogout() {
        return forceLogout;
    }

    public void setForceLogout(boolean forceLogout) {
        this.forceLogout = forceLogout;
    }
}
