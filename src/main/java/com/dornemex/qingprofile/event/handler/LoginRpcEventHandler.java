/*
 * Applies a login or logout sent by another node as a JSON RpcLoginEvent. The login type chooses
 * between registering the user on this node and logging the user out through the user manager. An
 * unknown type yields an error response instead of an exception.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.bos.qing.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.bos.qing.common.framework.manage.IClientClosedListener;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;
import com.dornemex.qingprofile.event.model.RpcLoginEvent;
import com.dornemex.qingprofile.interfaces.IProfilerUserMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.web.QProfileClientClosedListener;

/**
 * @description: 其他节点登入登出的事件 消息主要是开启或者关闭本节点的超时监听
 */
public class LoginRpcEventHandler implements IRpcProfilerEventHandler {
    @Override
    public ProfilerRpcResponse handleEvent(String eventContent) {
        RpcLoginEvent loginEvent = JsonUtil.decodeFromString(eventContent, RpcLoginEvent.class);
        int loginType = loginEvent.getLoginType();
        String userId = loginEvent.getUserId();
        // Only TYPE_LOGIN and TYPE_LOGOUT are handled; any other value falls to the error branch.
        switch (loginType) {
            case RpcLoginEvent.TYPE_LOGIN:
                return login(userId);
            case RpcLoginEvent.TYPE_LOGOUT:
                return logout(userId);
            default:
                String errMsg = "invalid log type ,can not handle log event";
                return ProfilerRpcResponse.eventHandleError(errMsg);
        }
    }

    /**
     * Creates the user's profiler client if it is absent, then registers a client-closed listener
     * built for the same user; logout removes that listener again by its key.
     */
    private ProfilerRpcResponse login(String userId) {
        LogUtil.info("QProfiler-> sync login from remote,userId:" + userId + ",localIp:" + ProfilerManager.getLocalProfilerAddress());
        //添加客户端关闭事件监听
        IClientClosedListener clientClosedListener = new QProfileClientClosedListener(userId);
        ProfilerClientPool.newClientIfNotExist(userId);
        ClientStateListenerMgr.getInstance().registerListener(clientClosedListener);
        return new ProfilerRpcResponse("login succeed");
    }

    /**
     * Local logout is delegated to a fresh user manager from the registered profile strategy. The
     * response text is fixed and does not reflect what logoutLocal did.
     */
    private ProfilerRpcResponse logout(String userId) {
        IProfilerUserMgr loginMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).newUserMgr();
        loginMgr.logoutLocal(userId);
        return new ProfilerRpcResponse("logout succeed");
    }
}
