/*
 * Starts one process-wide Curator TreeCache over the profiler root node in ZooKeeper and attaches
 * ProfilerServerRootNodeListener, so the initial load and every reconnect trigger that listener's
 * checks.
 */
package com.dornemex.qingprofile.distribute.zk.wather;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.distribute.zk.QProfilerZkMgr;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCache;

/**
 * 采集者服务器节点观察者
 */
public class ProfilerServerNodeObserver {

	/**
	 * Non-null only after a cache was built and its listener attached, so later calls to start
	 * return at once.
	 */
	private static TreeCache serverNodeCache = null;
	
	public static void start(CuratorFramework client){
		if(null != serverNodeCache){
			return;
		}
		
		// On failure the field is cleared, so a later call can retry.
		try{
			String serverRootNodePath = QProfilerZkMgr.getIntance().getQingProfilerRootNode();
			serverNodeCache = new TreeCache(client,serverRootNodePath);
			
			serverNodeCache.getListenable().addListener(new ProfilerServerRootNodeListener());
			serverNodeCache.start();
		}catch(Exception e){
			serverNodeCache = null;
			LogUtil.error("QProfiler-> start observe zk profiler server node error",e);
		}
	}
	
}
