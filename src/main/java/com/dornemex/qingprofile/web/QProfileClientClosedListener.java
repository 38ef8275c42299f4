/*
 * Tracks which browser clients a profiler user still has open and logs the user out globally when
 * the last one closes. The set of client ids is stored as JSON in the global Qing session under
 * "QProfiler.ClientId.<userId>". Each close event removes one id from that set under a lock built
 * from the same key.
 */
package com.dornemex.qingprofile.web;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.manage.ClientClosedListenerAdapter;
import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.lock.LockFactory;
import com.dornemex.bos.qing.common.session.IGlobalQingSession;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.interfaces.IProfilerUserMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;

import java.util.Set;

public class QProfileClientClosedListener extends ClientClosedListenerAdapter {
    private String userId;
    /**
     * userId is used only to build the listener key; onClientClosed works with the user id taken
     * from the context.
     */
    public QProfileClientClosedListener(String userId) {
        this.userId = userId;
    }

    @Override
    public void onClientClosed(QingContext qingContext, String clientId) {
        IQingProfileStrategy qingProfileStrategy = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class);
        try {
            IProfilerUserMgr userMgr = qingProfileStrategy.newUserMgr();
            // Nothing happens unless the user manager still reports this user as logged in.
            if (userMgr.checkLoginState(qingContext.getUserId())) {
                String lockKey = "QProfiler.ClientId." + qingContext.getUserId();
                // The read, modify and write of the session entry below must stay inside this
                // lock, or two closes could each write back a stale set.
                ILock lock = LockFactory.createLocalLock(lockKey);
                try {
                    lock.lock();
                    IGlobalQingSession globalQingSession = QingSessionUtil.getGlobalQingSessionImpl();
                    String clientContents = globalQingSession.get(lockKey);
                    // A missing entry means no clients were recorded, and the event is ignored.
                    if(null!=clientContents){
                        Set<String> clientIDSet = JsonUtil.decodeFromString(clientContents,Set.class);
                        clientIDSet.remove(clientId);
                        // For example, {"a","b"} minus "a" is written back as {"b"}; closing "b"
                        // afterwards empties the set, which logs the user out and deletes the key.
                        if(clientIDSet.isEmpty()){
                            LogUtil.info("QProfiler->logout when client tab is closed ,userId:"+qingContext.getUserId());
                            userMgr.logoutGlobal(qingContext.getUserId(),false);
                            globalQingSession.remove(lockKey);
                        }else {
                            globalQingSession.set(lockKey,JsonUtil.encodeToString(clientIDSet));
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            // Any failure, including a strategy or user manager error, is only logged, so closing
            // a client never throws to the caller.
            LogUtil.error("",e);
        }
    }

    @Override
    public String getListenerKey() {
        // The key joins the class name and the user id with an em dash, giving one distinct
        // listener key per user.
        return this.getClass().getName() + "—" + userId;
    }
}
