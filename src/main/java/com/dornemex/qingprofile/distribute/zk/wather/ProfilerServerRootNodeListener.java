/*
 * On the cache's first full load and on every reconnect, work moves to a background pool that runs
 * two steps in order. First it checks the epoch under a global lock: the local epoch property must
 * match the ZooKeeper epoch node and the epoch node must have children, or a local shutdown event
 * is pushed. Otherwise the local address is re-added as an epoch child if missing. Second, the
 * local server node is re-created if absent. The node step runs after the epoch step whatever its
 * outcome, unless an exception escapes the epoch step.
 */
package com.dornemex.qingprofile.distribute.zk.wather;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.SystemPropertyUtil;
import com.dornemex.bos.qing.util.ThreadPoolManage;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.common.ProfilerState;
import com.dornemex.qingprofile.distribute.zk.QProfilerZkMgr;
import com.dornemex.qingprofile.event.manager.ProfilerEventSyncDispather;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerEventType;
import com.dornemex.qingprofile.interfaces.IProfilerLockerProvider;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;

/**
 * Reacts to INITIALIZED, which the cache sends once after its first full load, and to
 * CONNECTION_RECONNECTED, which it sends after every reconnect.
 */
public class ProfilerServerRootNodeListener implements TreeCacheListener{

	@Override
	public void childEvent(CuratorFramework curatorFramework, TreeCacheEvent treeCacheEvent) throws Exception {
		TreeCacheEvent.Type type = treeCacheEvent.getType();
        switch (type){
        	case CONNECTION_RECONNECTED:
        	case INITIALIZED:
	        	LogUtil.info("QProfiler->reconnect to zk,need to check epoch and server ip node");
	            checkNodeOnOnReconnected();
	            break;
            default:
                break;
        }
	}

	private void checkNodeOnOnReconnected() {
		// Submitting to a pool lets the listener callback return without waiting on the global
		// lock or on ZooKeeper reads.
		ThreadPoolManage.submit(ThreadPoolManage.QingThreadPoolName.QING_RUN_IN_BACKGROUND_HANDLER, new Runnable() {
			
			@Override
			public void run() {
				try{
					//1、先检查epoch，如果epoch检查无法通过，则停止本机的采样者服务
					checkEpoch();
					//2、创建本地服务节点（如果不存在）
					createServerIpNodeIfNotExist();
				}catch(Exception e){
					// An exception escaping checkEpoch, such as one from building the lock, ends
					// the run before the node step.
					LogUtil.error("",e);
				}
			}
		});
	}

	/**
	 * The node's state mirrors Arthas: start if it is running, stop otherwise. The node is written
	 * only when the local address is missing from the profiler list, so an existing node keeps its
	 * old state.
	 */
	private void createServerIpNodeIfNotExist() throws Exception {
		//1、以arthas状态为准则确定节点状态，如果arthas没启动，则设定为stop状态
		ProfilerState state = ProfilerManager.isArthasStarted() ? ProfilerState.start : ProfilerState.stop;
		//2、获取zk当前所有的节点，本机不在其中则创建node
		List<String> allServers = QProfilerZkMgr.getIntance().getAllProfilers();
		String localServerIp = ProfilerManager.getLocalProfilerAddress();
		boolean existInZk = allServers.contains(localServerIp);
		if(!existInZk){
			LogUtil.info("QProfiler->re add profiler server node on reconnect："+localServerIp);
			QProfilerZkMgr.getIntance().addProfilerServerIpNode(state);
		}
	}

	private void checkEpoch() {
		ProfilerState localProfileState = ProfilerManager.isArthasStarted() ? ProfilerState.start : ProfilerState.stop;
		// A stopped local profiler has nothing to keep in step, so the method returns without
		// taking the lock.
		if(localProfileState == ProfilerState.stop){
			return;
		}
		
		QProfilerZkMgr zkMgr = QProfilerZkMgr.getIntance();
		IProfilerLockerProvider lockerProvider = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getLockerProvider();
		// Every server doing this check takes the same lock name, so epoch reads and child re-adds
		// across the cluster run one at a time.
		ILock lock = lockerProvider.newGlobalLocker("QProfiler.Lock.Epoch");
		try {
			lock.lock();
			String localServerIp = ProfilerManager.getLocalProfilerAddress();
			String epochStr = zkMgr.getEpochNodeData();
			// If the property is unset, localEpoch is null and the comparison below is false.
			String localEpoch =SystemPropertyUtil.getString("qing.profiler.epoch");
			boolean epochConsist = epochStr.equals(localEpoch);
			List<String> epochChidren = zkMgr.getEpochNodeChildren();
			// For example, a ZooKeeper epoch of "7" with a local "6", or an epoch node with no
			// children, pushes LOCAL_SHUTDOWN_PROFILER. The return then skips re-adding the child.
			if(!epochConsist || epochChidren.size()==0){
				ProfilerEventSyncDispather.getInstance().pushEvent(new ProfilerEvent(ProfilerEventType.LOCAL_SHUTDOWN_PROFILER, null));
				return;
			}
			
			boolean existInZk = epochChidren.contains(localServerIp);
			// The epoch matches and other servers are listed, but this server dropped out, for
			// instance while disconnected, so it is put back.
			if(!existInZk){
				LogUtil.warn("QProfiler-> readd epoch child after reconnect:"+localServerIp);
				zkMgr.addEpochNodeChild(localServerIp);
			}
			
		} catch (Exception e) {
			LogUtil.error("", e);
		}finally{
			lock.unlock();
		}
	
	}

}
