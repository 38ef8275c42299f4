/*
 * Checks the ZooKeeper manager singleton against the test ZooKeeper. A started node is listed
 * among the profiler IPs and epoch data exists. A node entry that another client deletes comes
 * back after a ZooKeeper restart. The epoch rises only on a start that follows a stop, or on the
 * first start.
 */
package com.dornemex.qingprofile.distribute.zk;

import com.dornemex.qingprofile.TestServers;
import com.dornemex.qingprofile.common.ProfilerState;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QProfilerZkMgrTest {
    private final QProfilerZkMgr zkMgr = QProfilerZkMgr.getIntance();

    @BeforeAll
    static void startNode() throws Exception {
        TestServers.startNode();
    }

    @Test
    void startRegistersTheNodeAndTheEpoch() throws Exception {
        assertTrue(zkMgr.getAllProfilerIPs().contains(TestServers.NODE));
        assertNotNull(zkMgr.getEpochNodeData());
    }

    @Test
    void serverNodeLostWithTheSessionIsAddedAgainOnReconnect() throws Exception {
        // A separate Curator client deletes the node's entry, so the manager's own session does
        // not see its own call.
        try (CuratorFramework other = CuratorFrameworkFactory.newClient(TestServers.zookeeper.getConnectString(), new RetryOneTime(100))) {
            other.start();
            other.delete().forPath(zkMgr.getQingProfilerRootNode() + "/" + TestServers.NODE);
        }
        assertFalse(zkMgr.getAllProfilerIPs().contains(TestServers.NODE));
        // Restarting ZooKeeper makes the manager's session reconnect, after which the node entry
        // is expected back.
        TestServers.zookeeper.restart();
        // Polls up to 300 times at 100 ms, about 30 seconds, until the node is listed again.
        for (int i = 0; i < 300 && !zkMgr.getAllProfilerIPs().contains(TestServers.NODE); i++) {
            Thread.sleep(100);
        }
        assertTrue(zkMgr.getAllProfilerIPs().contains(TestServers.NODE));
    }

    @Test
    void firstStarterIncrementsTheEpochAndLaterStartersAdoptIt() throws Exception {
        // Example: with the epoch at 4, the first save makes it 5 and sets qing.profiler.epoch to
        // "5". A second save while the state is start keeps 5. After a stop, the next save makes
        // it 6.
        int before = Integer.parseInt(zkMgr.getEpochNodeData());
        zkMgr.saveRuntimeStateOnStart();
        assertEquals(String.valueOf(before + 1), System.getProperty("qing.profiler.epoch"));
        assertEquals(ProfilerState.start, zkMgr.getProfilerState(TestServers.NODE));
        zkMgr.saveRuntimeStateOnStart();
        assertEquals(String.valueOf(before + 1), zkMgr.getEpochNodeData());
        zkMgr.clearRuntimeStateOnStop();
        assertEquals(ProfilerState.stop, zkMgr.getProfilerState(TestServers.NODE));
        zkMgr.saveRuntimeStateOnStart();
        assertEquals(String.valueOf(before + 2), zkMgr.getEpochNodeData());
        // Leaves the node in the stop state, as the assert above shows clearing does.
        zkMgr.clearRuntimeStateOnStop();
    }
}
