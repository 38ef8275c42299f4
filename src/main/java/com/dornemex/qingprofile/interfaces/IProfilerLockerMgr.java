/*
 * Declares one factory method that returns a global lock for a given name.
 */
package com.dornemex.qingprofile.interfaces;

import com.dornemex.bos.qing.common.lock.ILock;

/**
 * 性能分析锁管理器
 */
public interface IProfilerLockerMgr {
    ILock newGlobalLocker(String lockName);

}
