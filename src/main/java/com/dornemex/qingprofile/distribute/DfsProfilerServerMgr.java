/*
 * Manages the profiler lifecycle across several nodes, keeping state in nodes handled by
 * QProfilerZkMgr. On start, under a global epoch lock, the first node to register increments the
 * shared epoch and clears the previous epoch's cached commands, while later nodes reuse the
 * current epoch. Either way, the node adds itself as an epoch child, publishes its start state and
 * records it in GlobalProfilerSeverStates. On stop, it removes its epoch child and publishes stop.
 * The query methods filter servers by their published state, and a system property can limit
 * listing to the local server.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.common.GlobalProfilerSeverStates;
import com.dornemex.qingprofile.common.ProfileConst;
import com.dornemex.qingprofile.common.ProfilerState;
import com.dornemex.qingprofile.distribute.zk.QProfilerZkMgr;
import com.dornemex.qingprofile.exception.ProfileException;
import com.dornemex.qingprofile.exception.ProfilerException;
import com.dornemex.qingprofile.extimpl.AbstractProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IProfilerLockerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.model.ProfilerRuntimeStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.dornemex.qingprofile.common.ProfileConst.EPOCH_PROP;
import static com.dornemex.qingprofile.common.ProfileConst.PRFIX_LOG;

public class DfsProfilerServerMgr extends AbstractProfilerServerMgr
{
    private QProfilerZkMgr zkMgr;

    public DfsProfilerServerMgr()
    {
        this.zkMgr = QProfilerZkMgr.getIntance();
    }

    @Override
    public void afterProfilerStarted() throws ProfilerException
    {
        String localServer = ProfilerManager.getLocalProfilerAddress();
        // 第一个启动的节点递增 epoch 并清理上一个 epoch 的缓存命令，其余节点沿用当前 epoch
        IQingProfileStrategy strategy =
                (IQingProfileStrategy) CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class);
        IProfilerLockerMgr lockerMgr = strategy.getLockerMgr();
        // Holding this lock makes checking for epoch children and incrementing one step across
        // nodes, so two nodes starting together cannot both increment.
        ILock epochLock = lockerMgr.newGlobalLocker(ProfileConst.EPOCH_LOCK_key);

        try {
            epochLock.lock();
            int epoch;

            List<String> epochChidren = this.zkMgr.getEpochNodeChildren();
            if (epochChidren.size() == 0) {
                String epochStr = zkMgr.getEpochNodeData();
                // A missing epoch value starts at 1. Otherwise, for example, a stored "4" becomes
                // 5, and epoch 4's commands are cleared below.
                epoch = (null == epochStr ? 1 : Integer.parseInt(epochStr) + 1);
                this.zkMgr.setEpochNodeData(epoch);
                this.zkMgr.addEpochNodeChild(localServer);
                // The epoch is published as a system property so other code in this JVM can read
                // it through EPOCH_PROP.
                System.setProperty(EPOCH_PROP, String.valueOf(epoch));
                LogUtil.info(PRFIX_LOG + "increase profiler epoch:" + String.valueOf(epoch));
                clearPreEpochCache(epoch -1);

            } else {
                String currentEpoch = zkMgr.getEpochNodeData();
                LogUtil.info(PRFIX_LOG + "use profiler epoch:" + currentEpoch);
                // If the epoch data is null here, setProperty throws NullPointerException, which
                // the catch below wraps as a ProfilerException.
                System.setProperty(EPOCH_PROP, currentEpoch);
                this.zkMgr.addEpochNodeChild(localServer);
            }
            zkMgr.setProfilerServerNodeData(ProfilerState.start, localServer);
            GlobalProfilerSeverStates.updateStates(localServer, ProfilerState.start);
        } catch (Exception e) {
            // Any failure, including parse errors, is rethrown as ProfilerException, and the
            // finally block still releases the lock.
            throw new ProfilerException("save profiler start state error", e);
        } finally {
            epochLock.unlock();
        }

    }

    /**
     * Epoch 1 has no predecessor, so preEpoch 0 returns at once. Otherwise, the previous epoch's
     * entry holds a JSON list of command cache keys: each key is removed, then the list entry
     * itself.
     */
    private void clearPreEpochCache(int preEpoch)
    {
        if (0 == preEpoch) {
            return;
        }
        String epochStr = String.valueOf(preEpoch);
        String preEpochRunningCmdCacheKey = QingSessionUtil.getGlobalQingSessionImpl().
                get(CmdHelper.buildEpochCmdCacheKey(epochStr));
        if (null != preEpochRunningCmdCacheKey) {
            LogUtil.info(ProfileConst.PRFIX_LOG + "clear pre epoch cached cmds");
            List<String> preCmdKeys = (List<String>) JsonUtil.decodeFromString(preEpochRunningCmdCacheKey, List.class);

            for (String cmdKey : preCmdKeys) {
                QingSessionUtil.getGlobalQingSessionImpl().remove(cmdKey);
            }
            QingSessionUtil.getGlobalQingSessionImpl().remove(CmdHelper.buildEpochCmdCacheKey(epochStr));

        }

    }

    @Override
    public void afterProfilerStopped()
    {
        // Errors are logged, not thrown, so shutdown goes on. If removing the epoch child fails,
        // the stop-state updates are skipped.
        try {
            String localAddress = ProfilerManager.getLocalProfilerAddress();
            LogUtil.info(PRFIX_LOG + "remove epoch child after shutdown:" + localAddress);
            this.zkMgr.deletEpochNodeChild(localAddress);

            LogUtil.info(PRFIX_LOG + "set profiler server node data to stop:" + localAddress);
            this.zkMgr.setProfilerServerNodeData(ProfilerState.stop, localAddress);
            GlobalProfilerSeverStates.updateStates(localAddress, ProfilerState.stop);

        } catch (Exception e) {
            LogUtil.error("", e);
        }
    }

    @Override
    public void notifyToStartProfiler() throws ProfileException
    {
        try {
            // Writes the single shared profiler node, as opposed to the per-server node that
            // setProfilerServerNodeData writes.
            this.zkMgr.setProfilerNodeData(ProfilerState.start);
        } catch (Exception e) {
            LogUtil.error("", e);
            throw new ProfileException(5001004, "start profiler error", e);
        }
    }

    @Override
    public List<String> getAllProfilerAddress(boolean excludeNotStarted) {
        // When the system property Qing.Profiler.Local is "true", only the local address is
        // returned, whatever excludeNotStarted says.
        if ("true".equals(System.getProperty("Qing.Profiler.Local"))) {
            List<String> ips = new ArrayList<>();
            ips.add(ProfilerManager.getLocalProfilerAddress());
            return ips;
        }

        List<String> ips = this.zkMgr.getAllProfilers();
        if (!excludeNotStarted) {
            return ips;
        }

        // Addresses are removed in place from the list that getAllProfilers returned, with one
        // state lookup per address.
        Iterator<String> ipIter = ips.iterator();
        while (ipIter.hasNext()) {
           String address = ipIter.next();
           ProfilerState state = this.zkMgr.getProfilerServerState(address);
           if (state != ProfilerState.start) {
               ipIter.remove();
           }
        }
        return ips;
    }

    @Override
    public List<String> getNotStartedServer()
    {
        // This is the complement of getAllProfilerAddress(true): it keeps every address whose
        // state is not start, and it ignores the Qing.Profiler.Local property.
        List<String> ips = this.zkMgr.getAllProfilers();
        Iterator<String> ipIter = ips.iterator();
        while (ipIter.hasNext()) {
            String address = ipIter.next();
            ProfilerState state = this.zkMgr.getProfilerServerState(address);
            if (state == ProfilerState.start) {
                ipIter.remove();
            }
        }
        return ips;
    }

    @Override
    public ProfilerRuntimeStatus getRuntimeStatus(String serverIp)
    {
        // The state is read from the server's node, not from GlobalProfilerSeverStates.
        ProfilerState state = zkMgr.getProfilerServerState(serverIp);
        ProfilerRuntimeStatus runtimeStatus = new ProfilerRuntimeStatus();
        runtimeStatus.setServerIp(serverIp);
        runtimeStatus.setState(state);
        return runtimeStatus;
    }
}
