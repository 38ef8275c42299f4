/*
 * Launches Arthas inside the current JVM on the first start and reports the result synchronously.
 * A null client means not started. Later starts succeed at once without checking. A failed start
 * resets the client so the next call tries again, and shutDown reconnects if needed, sends the
 * shutdown command and clears the client.
 */
package com.dornemex.qingprofile.server;

import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfileClient;
import com.dornemex.qingprofile.ProfileClientPool;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.distribute.ProfileServerConfigure;
import com.dornemex.qingprofile.exception.ProfileException;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.model.ProfilerStartResult;
import com.taobao.arthas.boot.QingProfilerBootStrap;

import java.io.IOException;
import java.lang.management.ManagementFactory;

public class LocalProfilerServer extends AbstractProfilerServer {

    private ProfileClient client;

    private ProfileServerConfigure configure = null;

    @Override
    public ProfilerStartResult start() {
        ProfilerStartResult startResult = new ProfilerStartResult();
        // A null client is the only marker of not started.
        if (null == client) {
            try {
                registerCustomCmd();
                // Assigned before the launch, so the catch block must reset it to keep the marker
                // accurate.
                this.client = new ProfileClient("");
                String localIp = getLocalProfilerAddress();
                IProfilerServerMgr serverMgr = ((IQingProfileStrategy) CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class)).getProfilerServerMgr();
                configure = serverMgr.newServerConfig(localIp);
                String jvmName = ManagementFactory.getRuntimeMXBean().getName();
                LogUtil.info("Qing-Profile: select current jvm :" + jvmName);
                int pid = Integer.parseInt(jvmName.split("@")[0]);
                new QingProfilerBootStrap().startArthas(pid, configure.getTelnetPort(), configure.getHttpPort(), 180);
                this.client.connect(configure.getTelnetPort());
                // 初始化全局的用户
                ProfileClientPool.newClientIfNotExist("GLOBAL-PROFILER-USER");
                // Set on this thread, so waitStarted returns at once.
                startResult.setStarted(true);
            } catch (Throwable e1) {
                LogUtil.error("start qing profile error", e1);
                client = null;
                startResult.setErr(new ProfileException(5001004, e1));
                startResult.setStarted(false);
            }
        } else {
            // No liveness check here; only isStarted tests reachability.
            startResult.setStarted(true);
        }
        return startResult;
    }


    @Override
    public boolean isStarted() {
        // A null client gives false.
        return checkArthasStarted(client);
    }

    @Override
    public ProfileServerConfigure getLocalServerConfig() {
        return this.configure;
    }

    @Override
    public void shutDown() throws IOException {
        if (null != client) {
            if (!client.isAvailable()) {
                // configure was set by the same start that created the client, so it is present
                // whenever client is non-null.
                client.connect(configure.getTelnetPort());
            }
            client.submitCmd(ArthasCmd.shutdown.newArthasCmd());
            // Clearing the client lets the next start launch Arthas again.
            client = null;
        }
    }
}
