/*
 * Listens to a Curator PathChildrenCache on the login root node and treats each child node as one
 * logged-in user, identified by the last segment of its path. When a node is added, it creates a
 * pooled profiler client and registers a client-closed listener. When a node is removed, it pushes
 * a LOGOUT event, waits for it to finish, and then removes the client and the listener. Every
 * other cache event type is ignored.
 */
package com.dornemex.qingprofile.distribute.zk.wather;

import com.dornemex.bos.qing.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.bos.qing.common.framework.manage.IClientClosedListener;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfileClientPool;
import com.dornemex.qingprofile.event.manager.ProfilerEventSyncDispather;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerEventType;
import com.dornemex.qingprofile.web.QProfileClientClosedListener;

import java.io.UnsupportedEncodingException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

public class LoginRootNodeListener implements PathChildrenCacheListener {

	protected void createProfilerClient4Login(PathChildrenCacheEvent pathChildrenCacheEvent) throws UnsupportedEncodingException {
		String path = pathChildrenCacheEvent.getData().getPath();
    	int lastIndex = path.lastIndexOf("/");
    	// Takes the last path segment as the user id, so "/root/login/u42" yields "u42"; a path
    	// with no slash is used whole.
    	String userId = -1 == lastIndex ? path : path.substring(lastIndex+1);
    	LogUtil.info("QProfiler-> user login monitored:"+userId);
    	ProfileClientPool.newClientIfNotExist(userId);
    	//注册客户端关闭监听
    	IClientClosedListener clientClosedListener = new QProfileClientClosedListener(userId);
    	// Logout does not keep this instance; it builds a new QProfileClientClosedListener for the
    	// same user id and removes the listener by that object's key.
    	ClientStateListenerMgr.getInstance().registerListener(clientClosedListener);
	}
	
	protected void logout(PathChildrenCacheEvent pathChildrenCacheEvent) throws UnsupportedEncodingException {
		String path = pathChildrenCacheEvent.getData().getPath();
    	int lastIndex = path.lastIndexOf("/");
    	String userId = -1 == lastIndex ? path : path.substring(lastIndex+1);
    	LogUtil.info("QProfiler-> user logout monitored:"+userId);
    	//推送登出事件并等待处理完成
    	ProfilerEvent event = new ProfilerEvent(ProfilerEventType.LOGOUT, userId);
		try {
			EventFuture eventFuture = ProfilerEventSyncDispather.getInstance().pushEvent(event);
			// Blocks the cache's event thread until the logout handler completes the future. If
			// interrupted, the wait ends and the cleanup below runs anyway.
			eventFuture.waitFinish();
		} catch (InterruptedException e) {
			
		}
    	// The client and listener are removed only after the logout event has been handled or the
    	// wait was interrupted.
    	ProfileClientPool.remove(userId);
    	IClientClosedListener clientClosedListener = new QProfileClientClosedListener(userId);
		ClientStateListenerMgr.getInstance().removeListener(clientClosedListener.getListenerKey());
	}
	
	@Override
	public void childEvent(CuratorFramework curatorFramework, PathChildrenCacheEvent pathChildrenCacheEvent) throws Exception {
        PathChildrenCacheEvent.Type type = pathChildrenCacheEvent.getType();
        switch (type) {
            case CHILD_ADDED: 
            	createProfilerClient4Login(pathChildrenCacheEvent);
                break;
            case CHILD_REMOVED:
            	logout(pathChildrenCacheEvent);
                break;
            default: 
            	break;
        }
    }
}
