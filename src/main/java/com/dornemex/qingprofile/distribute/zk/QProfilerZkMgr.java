/*
 * Keeps profiler cluster state in ZooKeeper through a Curator client, as one shared instance.
 * Under basePath/QProfiler it keeps three persistent nodes: Login; Arthas, whose data is a
 * cluster-wide start or stop flag and whose ephemeral children, one per server address, hold each
 * server's state; and Epoch, whose data is a counter and whose ephemeral children list the servers
 * running in the current epoch. startUp connects and calls start to build this tree and register
 * this server as stopped, and saveRuntimeStateOnStart and clearRuntimeStateOnStop then move this
 * server between states.
 */
package com.dornemex.qingprofile.distribute.zk;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.common.GlobalProfilerSeverStates;
import com.dornemex.qingprofile.common.ProfilerConst;
import com.dornemex.qingprofile.common.ProfilerState;
import com.dornemex.qingprofile.distribute.IProfilerConfigCenterEndpoint;
import com.dornemex.qingprofile.distribute.zk.wather.ProfilerServerNodeObserver;
import com.dornemex.qingprofile.exception.ProfilerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;

public class QProfilerZkMgr implements IProfilerConfigCenterEndpoint {

    public static final String QING_PROFILER_NODE = "QProfiler";
    public static final String QING_PROFILER_LOGIN_NODE = "Login";
    public static final String QING_PROFILER_SERVER_NODE = "Arthas";
    public static final String QING_PROFILER_EPOCH_NODE = "Epoch";

    private CuratorFramework client;
    private String basePath;

    /**
     * Set only at the end of a successful start, so a failed start leaves it false and a later
     * call retries from scratch.
     */
    private boolean initialised;

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static QProfilerZkMgr intance = new QProfilerZkMgr();

    private QProfilerZkMgr() {

    }

    public static QProfilerZkMgr getIntance() {
        return intance;
    }

    /**
     * Creates missing parent nodes, and returns null instead of throwing when the node already
     * exists, leaving that node's data and mode untouched.
     */
    private String createIgnoreExist(String path, byte[] data, List<ACL> acl, CreateMode createMode) throws Exception {
        try {
            return client.create().creatingParentsIfNeeded().withMode(createMode).withACL(acl).forPath(path, data);
        } catch (KeeperException.NodeExistsException e) {
            // ignore
            return null;
        }
    }

    private List<String> getChildren(String path) throws Exception {
        return client.getChildren().forPath(path);
    }

    /**
     * Any failure, including a missing node, yields null; bytes are decoded with the platform
     * default charset.
     */
    private String getData(String path) {
        try {
            byte[] datas = client.getData().forPath(path);
            return new String(datas);
        } catch (Exception e) {
            //ignore
            return null;
        }

    }

    /**
     * Callers in this class always pass -1 here and to setData, which ZooKeeper treats as matching
     * any version, so deletes and writes are unconditional.
     */
    private void delete(String path, int value) throws Exception {
        client.delete().withVersion(value).forPath(path);
    }

    private void setData(String path, String data, int version) throws Exception {
        client.setData().withVersion(version).forPath(path, data.getBytes());
    }

    /**
     * 创建basePath节点根目录
     */
    private void createBasePathNode() throws Exception {
        createIgnoreExist(basePath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    public String getQingProfilerRootNode() {
        // With basePath "/qing" this is "/qing/QProfiler/Arthas"; server nodes are its children,
        // named by address.
        return basePath + "/" + QING_PROFILER_NODE + "/" + QING_PROFILER_SERVER_NODE;
    }

    public String getQingProfilerLoginRootNode() {
        return basePath + "/" + QING_PROFILER_NODE + "/" + QING_PROFILER_LOGIN_NODE;
    }

    /**
     * 初始化方法，创建基础目录
     * 以及Login节点、服务器列表节点、Epoch版本节点
     */
    public void start(String basePath, CuratorFramework client) {
        // Repeat calls after a success are ignored, keeping the first client and base path.
        if(initialised){
            return;
        }
        try {
            this.client = client;
            this.basePath = basePath;
            //create root path
            createBasePathNode();

            //create Login Root node
            String loginRootNodePath = getQingProfilerLoginRootNode();
            createIgnoreExist(loginRootNodePath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

            //create QING_PROFILER_SERVER_NODE node
            String arthasRootNodePath = getQingProfilerRootNode();
            // Gets stop data only when first created; an existing node keeps its current flag.
            createIgnoreExist(arthasRootNodePath, ProfilerState.stop.name().getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            //reset to stop when no server node is left but the state is still start
            List<String> children = getChildren(arthasRootNodePath);
            // A start flag with no server children is left over from servers that are all gone, so
            // it is reset to stop before this server registers.
            if (children.size() == 0 && ProfilerState.start.name().equals(getData(arthasRootNodePath))) {
                setData(arthasRootNodePath, ProfilerState.stop.name(), -1);
            }
            addProfilerServerIpNode(ProfilerState.stop);
            //create profiler epoch node
            String profilerEpochNode = getEpochRootNode(QING_PROFILER_EPOCH_NODE);
            // The epoch counter starts at "0" only when the node is created; an existing count
            // survives restarts.
            createIgnoreExist(profilerEpochNode, "0".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            this.initialised = true;
        } catch (Exception e) {
            LogUtil.error("", e);
        }
    }

    protected String getEpochRootNode(String qingProfilerEpochNode) {
        return basePath + "/" + QING_PROFILER_NODE + "/" + qingProfilerEpochNode;
    }

    /**
     * 添加服务器地址节点到根目录
     */
    public void addProfilerServerIpNode(ProfilerState state) throws Exception {
        String serverIpNode = getQingProfilerRootNode() + "/" + ProfilerManager.getLocalProfilerAddress();
        try{
            // Without this delete, an existing node for this address would make createIgnoreExist
            // skip the create, keeping its old data and owning session; a missing node only logs
            // at debug level.
            delete(serverIpNode, -1);
        }catch (Exception e){
            //ignore
            LogUtil.debug("node not exist:" + serverIpNode);
        }
        // Ephemeral, so ZooKeeper removes it when this client's session ends.
        createIgnoreExist(serverIpNode, state.name().getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
    }

    /**
     * 获取Epoch版本子节点
     */
    public List<String> getEpochNodeChildren() throws Exception {
        String profilerEpochNode = getEpochRootNode(QING_PROFILER_EPOCH_NODE);
        return getChildren(profilerEpochNode);
    }

    public String getEpochNodeData() throws Exception {
        String profilerEpochNode = getEpochRootNode(QING_PROFILER_EPOCH_NODE);
        return getData(profilerEpochNode);
    }

    public void setEpochNodeData(int epoch) throws Exception {
        String profilerEpochNode = getEpochRootNode(QING_PROFILER_EPOCH_NODE);
        setData(profilerEpochNode, String.valueOf(epoch), -1);
    }

    /**
     * add childpath on QING_PROFILER_EPOCH_NODE
     */
    public void addEpochNodeChild(String childPath) throws Exception {
        String profilerEpochNode = getEpochRootNode(QING_PROFILER_EPOCH_NODE);
        // Ephemeral, so a server whose session ends drops out of the epoch's member list without
        // calling clearRuntimeStateOnStop.
        createIgnoreExist(profilerEpochNode + "/" + childPath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
    }

    public void deletEpochNodeChild(String childPath) throws Exception {
        String profilerEpochNode = getEpochRootNode(QING_PROFILER_EPOCH_NODE);
        delete(profilerEpochNode + "/" + childPath, -1);
    }

    /**
     * 设置服务器节点的状态
     */
    public void setProfilerServerNodeData(ProfilerState state, String serverAddress) throws Exception {
        String serverNode = getQingProfilerRootNode() + "/" + serverAddress;
        // Overwrites unconditionally but fails if the server's node does not exist.
        this.setData(serverNode, state.name(), -1);
    }

    /**
     * 获取服务器节点的阿尔萨斯状态
     */
    public ProfilerState getProfilerServerState(String serverAddress) {
        String serverNode = getQingProfilerRootNode() + "/" + serverAddress;
        String data = this.getData(serverNode);
        // Anything but exactly "start", including a missing node or a read failure, counts as
        // stop.
        if(null != data && data.equals(ProfilerState.start.name())){
            return ProfilerState.start;
        }else{
            return ProfilerState.stop;
        }
    }

    public List<String> getAllProfilers(){
        try {
            String profilerRootNde = getQingProfilerRootNode();
            return getChildren(profilerRootNde);
        } catch (Exception e) {
            LogUtil.error("",e);
            // Errors are logged and an immutable empty list is returned; getAllProfilerIPs copies
            // the result so its callers can remove entries.
            return Collections.emptyList();
        }
    }

    /**
     * Connects to the ZooKeeper named by qing.profiler.zk.address, under qing.profiler.zk.basepath.
     */
    @Override
    public void startUp() {
        // Defaults to localhost:2181 and /qing when the properties are unset.
        String address = System.getProperty("qing.profiler.zk.address", "localhost:2181");
        String zkBasePath = System.getProperty("qing.profiler.zk.basepath", "/qing");
        // Retries failed ZooKeeper operations with exponential backoff from a 1000 ms base, at
        // most 3 times.
        CuratorFramework zkClient = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
        zkClient.start();
        start(zkBasePath, zkClient);
        ProfilerServerNodeObserver.start(zkClient);
    }

    @Override
    public List<String> getAllProfilerIPs() {
        return new ArrayList<String>(getAllProfilers());
    }

    @Override
    public ProfilerState getProfilerState(String serverIp) {
        return getProfilerServerState(serverIp);
    }

    /**
     * 第一个启动的节点递增 epoch 并清理上一个 epoch 的缓存命令，其余节点沿用当前 epoch；
     * the caller holds the epoch lock.
     */
    @Override
    public void saveRuntimeStateOnStart() throws ProfilerException {
        String localServer = ProfilerManager.getLocalProfilerAddress();
        try {
            List<String> epochChidren = getEpochNodeChildren();
            // No epoch children means no server is running, so this one bumps the counter: data
            // "4" becomes epoch 5, this server joins it, and the cached commands of epoch 4 are
            // cleared.
            if (epochChidren.size() == 0) {
                String epochStr = getEpochNodeData();
                // A null read, which getData returns on any failure, starts the count at 1.
                int epoch = (null == epochStr ? 1 : Integer.parseInt(epochStr) + 1);
                setEpochNodeData(epoch);
                addEpochNodeChild(localServer);
                // The epoch is published to the rest of this JVM through a system property.
                System.setProperty(ProfilerConst.EPOCH_PROP, String.valueOf(epoch));
                LogUtil.info(ProfilerConst.PRFIX_LOG + "increase profiler epoch:" + epoch);
                clearPreEpochCache(epoch - 1);
            } else {
                // Later starters reuse the stored epoch unchanged and only join its member list.
                String currentEpoch = getEpochNodeData();
                LogUtil.info(ProfilerConst.PRFIX_LOG + "use profiler epoch:" + currentEpoch);
                System.setProperty(ProfilerConst.EPOCH_PROP, currentEpoch);
                addEpochNodeChild(localServer);
            }
            // Marks this server start in ZooKeeper and in the local state map only after the epoch
            // step has succeeded.
            setProfilerServerNodeData(ProfilerState.start, localServer);
            GlobalProfilerSeverStates.updateStates(localServer, ProfilerState.start);
        } catch (Exception e) {
            throw new ProfilerException("save profiler start state error", e);
        }
    }

    private void clearPreEpochCache(int preEpoch) {
        // Epoch 0 is the counter's initial value, so the first epoch 1 has no earlier commands to
        // clear.
        if (0 == preEpoch) {
            return;
        }
        String epochCmdCacheKey = CmdHelper.buildEpochCmdCacheKey(String.valueOf(preEpoch));
        // The epoch key maps to a JSON list of command cache keys; each listed key is removed,
        // then the list key itself, and a missing entry means nothing was cached.
        String preEpochRunningCmdCacheKey = QingSessionUtil.getGlobalQingSessionImpl().get(epochCmdCacheKey);
        if (null != preEpochRunningCmdCacheKey) {
            LogUtil.info(ProfilerConst.PRFIX_LOG + "clear pre epoch cached cmds");
            List<String> preCmdKeys = JsonUtil.decodeFromString(preEpochRunningCmdCacheKey, List.class);
            for (String cmdKey : preCmdKeys) {
                QingSessionUtil.getGlobalQingSessionImpl().remove(cmdKey);
            }
            QingSessionUtil.getGlobalQingSessionImpl().remove(epochCmdCacheKey);
        }
    }

    @Override
    public void clearRuntimeStateOnStop() throws ProfilerException {
        String localAddress = ProfilerManager.getLocalProfilerAddress();
        try {
            // Leaving the epoch member list first means that once every server has stopped, the
            // next start finds no children and bumps the epoch; if this delete fails, the state
            // writes below are skipped.
            deletEpochNodeChild(localAddress);
            setProfilerServerNodeData(ProfilerState.stop, localAddress);
            GlobalProfilerSeverStates.updateStates(localAddress, ProfilerState.stop);
        } catch (Exception e) {
            throw new ProfilerException("clear profiler stop state error", e);
        }
    }

}
