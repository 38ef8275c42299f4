/*
 * Logs a profiler user in by checking the account and password against the user pool, then records
 * the caller's client ID and runs the post-login hook. Client IDs are kept as a JSON string list
 * in the global Qing session under a key built from the Qing user ID. Logout dispatches a LOGOUT
 * event through the synchronous dispatcher, waits for it to finish, and only then removes the
 * client-closed listener that login registered. The query methods here return fixed defaults:
 * false, an empty list and null.
 */
package com.dornemex.qingprofile.extimpl;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.bos.qing.common.framework.manage.IClientClosedListener;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.qingprofile.ProfileClientPool;
import com.dornemex.qingprofile.event.manager.ProfilerEventSyncDispather;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerEventType;
import com.dornemex.qingprofile.exception.ProfilerLoginExcetion;
import com.dornemex.qingprofile.interfaces.IProfilerUserMgr;
import com.dornemex.qingprofile.roleuser.UserPool;
import com.dornemex.qingprofile.roleuser.model.ProfileUser;
import com.dornemex.qingprofile.web.QProfileClientClosedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public  class AbstractProfilerUserMgr implements IProfilerUserMgr {

    @Override
    public boolean login(QingContext qingContext, String account, String pwd)  throws ProfilerLoginExcetion {
        // 校验账号合法性
        ProfileUser profileUser = checkAccess(account, pwd);
        // 缓存客户端ID信息
        cacheClientId(qingContext.getUserId());
        // Reached only when checkAccess did not throw, so login either returns true or throws
        // ProfilerLoginExcetion.
        afterLogin(qingContext.getUserId(), profileUser);
        return true;
    }

    /**
     * Read-modify-write of the stored list: decode it, append the current request's client ID, and
     * write it back. Nothing filters duplicates, so stored ["a"] plus client "a" becomes
     * ["a","a"].
     */
    private void cacheClientId(String qUserId) {
        String key = getClientIDCacheKey(qUserId);
        String clientID = ServerRequestInvokeContext.get().getClientID();
        String clientIdContents = QingSessionUtil.getGlobalQingSessionImpl().get(key);
        List<String> clientIds = null;
        // A missing or empty session value starts a fresh list instead of decoding.
        if (null != clientIdContents && !clientIdContents.isEmpty()) {
            clientIds = (List) JsonUtil.decodeFromString(clientIdContents, List.class);
        }else {
            clientIds = new ArrayList<>();
        }

        clientIds.add(clientID);
        QingSessionUtil.getGlobalQingSessionImpl().set(key, JsonUtil.encodeToString(clientIds));
    }

    /**
     * The two failure cases throw different messages, one for an unknown account and one for a
     * password that does not equal the stored one.
     */
    protected ProfileUser checkAccess(String account, String pwd) throws ProfilerLoginExcetion {
        ProfileUser profileUser = UserPool.getUser(account);
        if (null == profileUser) {
            throw new ProfilerLoginExcetion("failed login:invalid user");
        }
        if (!profileUser.getPassword().equals(pwd)) {
            throw new ProfilerLoginExcetion("failed login:invalid password");
        }
        return profileUser;
    }

    /**
     * For example, user "u1" maps to "QProfiler.ClientId.u1".
     */
    protected  String getClientIDCacheKey(String qUserId) {
        return "QProfiler.ClientId." + qUserId;
    }

    @Override
    public void logout(String qUserId) throws ProfilerLoginExcetion {
        // 分发登出事件并等待处理完成
        ProfilerEvent event = new ProfilerEvent(ProfilerEventType.LOGOUT, qUserId);
        EventFuture eventFuture = ProfilerEventSyncDispather.getInstance().pushEvent(event);
        try {
            // Blocks until the LOGOUT event has been handled, so afterLogout runs after the event
            // handlers.
            eventFuture.waitFinish();
        } catch (InterruptedException e) {
        }
        afterLogout(qUserId);
    }

    @Override
    public boolean checkLoginState(String userId) throws ProfilerLoginExcetion {
        // Fixed defaults: no user is ever reported as logged in, no logged-in users are listed,
        // and no profile user is found.
        return false;
    }

    @Override
    public List<String> getLoginedUsers() {
        return Collections.emptyList();
    }

    @Override
    public ProfileUser getProfileUser(String qUserId) {
        return null;
    }

    protected void afterLogin(String qUserId, ProfileUser profileUser) throws ProfilerLoginExcetion {
        // 清理登录态缓存
        ProfileClientPool.remove(qUserId);
        // 清理web客户端ID缓存
        QingSessionUtil.getGlobalQingSessionImpl().remove("QProfiler.ClientId." + qUserId);
        // One listener is registered per login, keyed by the Qing user ID it was built with.
        IClientClosedListener clientClosedListener = new QProfileClientClosedListener(qUserId);
        // 注册客户端关闭的监听
        ClientStateListenerMgr.getInstance().registerListener(clientClosedListener);
    }

    protected void afterLogout(String qUserId) throws ProfilerLoginExcetion {
        // A fresh listener is built only to obtain its listener key, which identifies the one
        // registered at login.
        IClientClosedListener clientClosedListener = new QProfileClientClosedListener(qUserId);
        ClientStateListenerMgr.getInstance().removeListener(clientClosedListener.getListenerKey());
    }
}
