/*
 * Runs a daemon timer that, after ten seconds and then every three minutes, makes sure the shared
 * server-configuration cache holds this node's entry. Each round needs the profiler to be started
 * and takes the global lock named PROFILE_SERVER_INFO_CACHE_KEY, waiting up to 5000 ms. It then
 * reads ProfilerServerConfigs from the global session and writes it back only if it created the
 * list or appended the local configuration. startUpdater and stopUpdate share one static Timer.
 */
package com.dornemex.qingprofile.common;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.distribute.ProfileServerConfigure;
import com.dornemex.qingprofile.distribute.ProfilerServerConfigs;
import com.dornemex.qingprofile.interfaces.IProfilerLockerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Server 信息刷新器，如果缓存中的本地配置已删除，则自动补回
 */
public class ServerConfigRefresher
{
    private static Timer timer = null;
    /**
     * Each call adds another Updater to the existing timer rather than replacing the earlier one.
     */
    public static void startUpdater(ProfileServerConfigure newConfig) {
        if (null == timer) {
            // The second argument makes this a daemon thread, so the timer does not keep the JVM
            // alive.
            timer = new Timer("Profiler Config Timer", true);
        }
        // 定时更新
        timer.scheduleAtFixedRate(new Updater(newConfig), 10000, 3* 60 * 1000);
    }

    public static void stopUpdate() {
        if (null != timer) {
            // Cancelling discards every scheduled Updater. A cancelled Timer accepts no new tasks,
            // so nulling it lets the next startUpdater create a fresh one.
            timer.cancel();
            timer = null;
        }
    }

    private static class Updater extends TimerTask {
        private volatile ProfileServerConfigure localConfig;

        public Updater(ProfileServerConfigure localConfig) {
            this.localConfig = localConfig;
        }

        @Override
        public void run()
        {
            boolean isProfilerStarted = ProfilerManager.isProfilerStarted();
            if (!isProfilerStarted || localConfig == null) {
                return;
            }
            IQingProfileStrategy strategy =
                    (IQingProfileStrategy) CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class);
            IProfilerLockerMgr lockerMgr = strategy.getLockerMgr();
            ILock clientIdLock = lockerMgr.newGlobalLocker(ProfileConst.PROFILE_SERVER_INFO_CACHE_KEY);
            boolean locked = false;
            try {
                // If the lock is not obtained within 5000 ms, this round does nothing and the next
                // period tries again.
                locked = clientIdLock.tryLock(5000);
                if (locked) {
                    ProfilerServerConfigs configs = (ProfilerServerConfigs) QingSessionUtil.getGlobalQingSessionImpl()
                            .getCache(ProfileConst.PROFILE_SERVER_INFO_CACHE_KEY, ProfilerServerConfigs.class);
                    boolean needRefresh = false;
                    if (null == configs) {
                        configs = new ProfilerServerConfigs();
                        configs.getServerInfos().add(localConfig);
                        needRefresh = true;

                    } else {
                        // Entries are matched by host equal to the local profiler address. An
                        // existing entry is kept as it is, even if it differs from localConfig.
                        ProfileServerConfigure remoteConfig = configs.
                                getServerConfig(ProfilerManager.getLocalProfilerAddress());
                        if (null == remoteConfig) {
                            // 缓存找不到本地的Profiler配置，则同步一次
                            configs.getServerInfos().add(localConfig);
                            needRefresh = true;
                        }

                    }
                    if (needRefresh) {
                        QingSessionUtil.getGlobalQingSessionImpl().setCache(configs);
                    }

                }
            } catch (Exception e) {
                // Catching here stops an exception from escaping run, which would end the Timer
                // thread and cancel all later rounds.
                LogUtil.error("", e);
            } finally {
                // Unlocks only a lock this round acquired.
                if (locked) {
                    clientIdLock.unlock();
                }
            }

        }
    }
}
