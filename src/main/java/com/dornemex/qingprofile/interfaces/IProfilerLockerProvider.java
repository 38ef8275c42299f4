package com.dornemex.qingprofile.interfaces;

import com.dornemex.bos.qing.common.lock.ILock;

/**
 * Supplies the locks used to serialize profiler work across servers.
 */
public interface IProfilerLockerProvider {

    /**
     * 生成新的全局锁对象
     * @param globalLockKey 全局锁名称
     * @return 全局锁
     */
    ILock newGlobalLocker(String globalLockKey);
}
