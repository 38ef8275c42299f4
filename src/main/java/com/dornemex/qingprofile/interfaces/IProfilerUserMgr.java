package com.dornemex.qingprofile.interfaces;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.qingprofile.exception.ProfilerLoginException;
import com.dornemex.qingprofile.roleuser.model.ProfilerUser;

import java.util.List;

/**
 * Manages profiler logins. Global methods act across servers, local ones only on this node.
 */
public interface IProfilerUserMgr {

    /**
     * 用户登陆锁key
     */
     String USER_LOGIN_GLOBAL_LOCK_KEY = "qing.profiler.user.login.lock.key-";

    /**
     * 登陆
     *
     * @param qingContext 用户上下文
     * @param user        用户名
     * @param pwd         密码
     * @throws ProfilerLoginException 登录异常
     */
     void loginGlobal(QingContext qingContext, String user, String pwd) throws ProfilerLoginException;

    /**
     * forceLogout is passed through unchanged. Its meaning is up to the implementation.
     */
    void logoutGlobal(String user, boolean forceLogout);

    /**
     * 登出本地
     * @param user 用户名
     */
    void logoutLocal(String user);

    /**
     * 检查登陆状态
     * @param user 用户名(etc:mock_user1)
     * @return true 登陆中
     */
     boolean checkLoginState(String user);

    /**
     * 获得已登陆用户列表
     * @return 已登录用户列表
     */
     List<String> getLoginedUsers();

    /**
     * 获得当前登录用户
     * @param userName 用户名
     * @return 登录用户
     * @throws ProfilerLoginException 登录异常
     */
    ProfilerUser getProfileUser(String userName) throws ProfilerLoginException;
}
