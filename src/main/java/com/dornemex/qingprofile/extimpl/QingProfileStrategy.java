/*
 * Supplies the cluster-wide pieces that the profiler asks for through IQingProfileStrategy: a new
 * user manager on every call, one server manager that is built on first use and then shared, a
 * lock provider backed by LockFactory's global locks, and the shared command-result cache.
 */
package com.dornemex.qingprofile.extimpl;

import com.dornemex.bos.qing.common.lock.LockFactory;
import com.dornemex.qingprofile.command.CmdResultCacher;
import com.dornemex.qingprofile.distribute.DistributeProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.ICmdResultCache;
import com.dornemex.qingprofile.interfaces.IProfilerLockerProvider;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IProfilerUserMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;

/**
 * 集群部署下的profiler策略：会话登录、ZooKeeper管理的服务器、全局锁及会话缓存
 */
public class QingProfileStrategy implements IQingProfileStrategy {

    /**
     * Built on first use, after the start has set the endpoint it reads.
     */
    private IProfilerServerMgr profilerServerMgr;

    @Override
    public IProfilerUserMgr newUserMgr() {
        return new ProfilerUserMgr();
    }

    @Override
    public synchronized IProfilerServerMgr getProfilerServerMgr() {
        if (null == profilerServerMgr) {
            profilerServerMgr = new DistributeProfilerServerMgr();
        }
        return profilerServerMgr;
    }

    @Override
    public IProfilerLockerProvider getLockerProvider() {
        // Each lock request goes straight to LockFactory.createGlobalLock.
        return LockFactory::createGlobalLock;
    }

    @Override
    public ICmdResultCache getResultCache() {
        return CmdResultCacher.getInstance();
    }
}
