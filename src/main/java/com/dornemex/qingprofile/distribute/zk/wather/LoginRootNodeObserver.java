/*
 * Starts, once, a Curator PathChildrenCache on the configured login root node and attaches
 * LoginRootNodeListener to it. The cache is held in a static field for the life of the process.
 */
package com.dornemex.qingprofile.distribute.zk.wather;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.distribute.zk.QProfilerZkMgr;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;

public class LoginRootNodeObserver {
	private static PathChildrenCache loginRootNodeCache;
	
	 public static void start(CuratorFramework client)  {
		// A non-null cache makes later calls no-ops. The catch block resets the field, so a call
		// made after a failure tries again.
		if(null != loginRootNodeCache)
			return ;
		 try {
			String loginRootNodePath = QProfilerZkMgr.getIntance().getQingProfilerLoginRootNode();
			 // The false flag tells the cache not to keep node data; the listener uses only paths.
			 loginRootNodeCache = new PathChildrenCache(client,loginRootNodePath, false);
	         loginRootNodeCache.getListenable().addListener(new LoginRootNodeListener());
	         loginRootNodeCache.start();
		} catch (Exception e) {
			loginRootNodeCache = null;
			LogUtil.error("QProfiler-> start observe zk login node error",e);
		} 
	 }
	 
}
