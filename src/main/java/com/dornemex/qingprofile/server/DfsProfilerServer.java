/*
 * Starts the profiler for distributed use. It attaches Arthas to the current JVM when the client
 * cannot reach it, then starts the command task server, and then waits on the start result. If
 * that result carries an error, both parts are shut down. Otherwise the config refresher is
 * started with the same configure.
 */
package com.dornemex.qingprofile.server;

import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfileClient;
import com.dornemex.qingprofile.ProfileClientPool;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.common.ServerConfigRefresher;
import com.dornemex.qingprofile.distribute.ProfileServerConfigure;
import com.dornemex.qingprofile.distribute.socket.DistributeCmdTaskServer;
import com.dornemex.qingprofile.exception.ProfileException;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.model.ProfilerStartResult;
import com.taobao.arthas.boot.QingProfilerBootStrap;

import java.io.IOException;
import java.lang.management.ManagementFactory;

public class DfsProfilerServer extends AbstractProfilerServer {

    /**
     * Created once in the constructor, so unlike the local server it is never null.
     */
    private ProfileClient client;

    /**
     * Filled only when this instance launches Arthas. It is read for the task server port and by
     * the refresher.
     */
    private ProfileServerConfigure configure = null;

    public DfsProfilerServer() {
        client = new ProfileClient("");
    }

    @Override
    public ProfilerStartResult start() {
        ProfilerStartResult startResult = new ProfilerStartResult();
        try {
            // Arthas goes first because it fills configure, which the task server step reads for
            // its port.
            tryStartArthas();
            tryStartCmdTaskServer(startResult);
            handleStartResult(startResult);
        } catch (Throwable e) {
            LogUtil.error("QProfiler->start qing profile error", e);
            // Any failure becomes code 5001004 with started false. That also releases the latch,
            // so callers do not wait 30 seconds.
            startResult.setErr(new ProfileException(5001004, e));
            startResult.setStarted(false);
        }
        return startResult;
    }

    private void handleStartResult(ProfilerStartResult startResult) throws IOException {
        // The result is handed to the task server start; this call blocks for up to 30 seconds
        // until it is signalled.
        startResult.waitStarted();
        if (startResult.getErr() != null) {
            shutDown();
        } else {
            ServerConfigRefresher.startUpdater(configure);
        }
    }

    /**
     * 启动 负责定向下发命令的server
     *
     * @param startResult 启动结果
     */
    private void tryStartCmdTaskServer(ProfilerStartResult startResult) {
        if (!DistributeCmdTaskServer.isTaskServerStarted()) {
            String httpTaskSeverPort = String.valueOf(configure.getTaskServerPort());
            DistributeCmdTaskServer.start(httpTaskSeverPort, startResult);
        }
    }

    private void tryStartArthas() throws Throwable {
        if (!checkArthasStarted(client)) {
            registerCustomCmd();
            String localIp = getLocalProfilerAddress();
            IProfilerServerMgr serverMgr = ((IQingProfileStrategy) CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class)).getProfilerServerMgr();
            configure = serverMgr.newServerConfig(localIp);
            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            LogUtil.info("QProfiler-> select current jvm :" + jvmName);
            // The RuntimeMXBean name usually has the form pid@host, so "12345@host" gives 12345.
            // Any other form throws, and start catches it.
            int pid = Integer.parseInt(jvmName.split("@")[0]);
            new QingProfilerBootStrap().startArthas(pid, configure.getTelnetPort(), configure.getHttpPort(), 180);
            // Connects to the telnet port that the launch used, so later checks find the client
            // available.
            this.client.connect(configure.getTelnetPort());
            // 初始化全局的用户
            ProfileClientPool.newClientIfNotExist("GLOBAL-PROFILER-USER");
        }
    }

    @Override
    public boolean isStarted() {
        // Both must be up; checkArthasStarted may reconnect as a side effect.
        return checkArthasStarted(client) && DistributeCmdTaskServer.isTaskServerStarted();
    }

    @Override
    public ProfileServerConfigure getLocalServerConfig() {
        return this.configure;
    }

    @Override
    public void shutDown() throws IOException {
        // The shutdown command is sent only when Arthas is reachable, and the task server is
        // stopped independently.
        if (checkArthasStarted(client)) {
            client.submitCmd(ArthasCmd.shutdown.newArthasCmd());
        }
        if (DistributeCmdTaskServer.isTaskServerStarted()) {
            DistributeCmdTaskServer.stop();
        }
    }
}
