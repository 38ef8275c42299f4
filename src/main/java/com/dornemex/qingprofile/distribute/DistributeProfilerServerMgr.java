/*
 * Runs the cluster-side steps around a local profiler start or stop through the config-center
 * endpoint taken from ProfilerEndpointFactory at construction. Start bookkeeping runs under a
 * global lock so that nodes starting together do not interleave their epoch updates, while stop
 * bookkeeping only logs its failures. Address and status queries read node states from the same
 * endpoint.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.common.ProfilerState;
import com.dornemex.qingprofile.exception.ProfilerException;
import com.dornemex.qingprofile.extimpl.AbstractProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IProfilerLockerProvider;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.model.ProfilerRuntimeStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * QProfiler分布式下的开启关闭管理定义
 * 工作内容
 * 1.管理集群开启关闭命令的更新
 */
public class DistributeProfilerServerMgr extends AbstractProfilerServerMgr {

    /**
     * Read once when the manager is constructed, so ProfilerEndpointFactory.setEndpoint must run
     * first; a later setEndpoint does not change this instance.
     */
    private IProfilerConfigCenterEndpoint endpoint = ProfilerEndpointFactory.getProfilerEndpoint();

    @Override
    public void afterProfilerStarted() throws ProfilerException {
        IProfilerLockerProvider lockerProvider = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getLockerProvider();
        // Every node asks for the same lock name, so saveRuntimeStateOnStart, which reads the
        // epoch and may increment it, runs on one node at a time.
        ILock lock = lockerProvider.newGlobalLocker("QProfiler.Lock.Epoch");
        try {
            lock.lock();
            endpoint.saveRuntimeStateOnStart();
        } catch (ProfilerException e) {
            throw e;
        } catch (Exception e) {
            throw new ProfilerException("post handle profiler start error", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void afterProfilerStopped()  {
        try {
            String localAddress = ProfilerManager.getLocalProfilerAddress();
            LogUtil.info("QProfiler->remove epoch child after shutdown:" + localAddress);
            // Cleanup exceptions are logged and swallowed, so the caller's stop path goes on even
            // when the config center cannot be updated.
            endpoint.clearRuntimeStateOnStop();
        } catch (Exception e) {
            LogUtil.error("",e);
        }
    }


    /**
     * 获取profiler的服务列表
     * @param availableOnly 是否仅获取可用的，需要在后台命令行中先启动Arthas的节点，如果为否，则获取所有的
     */
    @Override
    public List<String> getAllProfilerAddress(boolean availableOnly) {
        // When Qing.Profiler.Local is exactly "true", the endpoint is not consulted and the list
        // holds only this node's address, whatever availableOnly says.
        if("true".equals(System.getProperty("Qing.Profiler.Local"))){
            List<String> ips = new ArrayList<String>();
            ips.add(ProfilerManager.getLocalProfilerAddress());
            return ips;
        }

        List<String> ips = endpoint.getAllProfilerIPs();
        if(!availableOnly){
            return ips;
        }
        //获取状态为开启的
        for (Iterator<String> ipIter = ips.iterator(); ipIter.hasNext(); ) {
            String address = ipIter.next();
            ProfilerState state = endpoint.getProfilerState(address);
            if(state != ProfilerState.start){
                ipIter.remove();
            }
        }
        return ips;
    }

    @Override
    public ProfilerRuntimeStatus getRuntimeStatus(String serverIp) {
        ProfilerState state = endpoint.getProfilerState(serverIp);
        ProfilerRuntimeStatus runtimeStatus = new ProfilerRuntimeStatus();
        runtimeStatus.setServerIp(serverIp);
        runtimeStatus.setState(state);
        return runtimeStatus;
    }
}
