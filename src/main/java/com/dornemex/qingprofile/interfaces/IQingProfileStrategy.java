package com.dornemex.qingprofile.interfaces;

import com.dornemex.bos.qing.common.strategy.ICustomStrategy;

/**
 * Pluggable strategy resolved through CustomStrategyRegistrar. It bundles every profiler service
 * so a deployment can swap them together.
 */
public interface IQingProfileStrategy extends ICustomStrategy {

    /**
     * 新建profiler用户管理
     * @return IProfilerUserMgr
     */
     IProfilerUserMgr newUserMgr();

    /**
     * 获得profiler服务器管理
     * @return IProfilerServerMgr
     */
     IProfilerServerMgr getProfilerServerMgr();

    /**
     * 获得锁提供器
     * @return IProfilerLockerProvider
     */
     IProfilerLockerProvider getLockerProvider();

    /**
     * 获得指令结果缓存
     * @return ICmdResultCache
     */
     ICmdResultCache getResultCache();

}
