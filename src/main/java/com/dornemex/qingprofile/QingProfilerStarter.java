package com.dornemex.qingprofile;

import com.dornemex.qingprofile.distribute.ProfilerEndpointFactory;
import com.dornemex.qingprofile.distribute.zk.QProfilerZkMgr;
import com.dornemex.qingprofile.server.DistributeQingArthasServer;

/**
 * 节点启动时由平台调用一次：设定profiler服务、连接ZooKeeper、注册RPC并附着agent
 */
public class QingProfilerStarter {

    /**
     * The RPC invoker is ready before ZooKeeper startup publishes this node, so calls from nodes
     * that see it there can be served. The agent attaches last.
     */
    public static void start() {
        // The server comes first: the ZooKeeper start registers this node under its address, and
        // other nodes call it over RPC as soon as they see it there.
        ProfilerManager.setCurrentArthasServer(new DistributeQingArthasServer());
        ProfilerManager.prepareRpcInvoker();
        ProfilerEndpointFactory.setEndpoint(QProfilerZkMgr.getIntance());
        QProfilerZkMgr.getIntance().startUp();
        ProfilerManager.attachAgent();
    }
}
