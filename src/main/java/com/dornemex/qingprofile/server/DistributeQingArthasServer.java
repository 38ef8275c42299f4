/*
 * Starts Arthas inside the current JVM, reports whether it is running, and stops it. startArthas
 * registers the custom commands and checks the "default" client. Only when that client is not
 * available does it boot Arthas against this process id, then create the "GLOBAL-PROFILER-USER"
 * client. shutDown sends a stop command through that same client and then empties the client pool.
 */
package com.dornemex.qingprofile.server;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerClient;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.common.ProfilerConst;
import com.dornemex.qingprofile.common.QingArthasBootStrap;
import com.dornemex.qingprofile.distribute.ServerPortHelper;
import com.dornemex.qingprofile.model.ServerStartResult;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResponseFuture;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

public class DistributeQingArthasServer extends AbstractQingArthasServer {
    @Override
    public ServerStartResult startArthas() {
        ServerStartResult startResult = new ServerStartResult();
        try {
            tryStartArthas();
            startResult.setStarted(true);
        } catch (Throwable e) {
            LogUtil.error("QProfiler->start qing profile error", e);
            startResult.setErr(e);
            startResult.setStarted(false);
        }
        return startResult;
    }

    private void tryStartArthas() throws Throwable {
        // Registration runs on every start attempt, even when Arthas is already up.
        registerCustomCmd();
        if(!checkArthasStarted()) {
            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            LogUtil.info("QProfiler-> select current jvm :" + jvmName);
            // The runtime name is usually "pid@host", e.g. "12345@box" gives 12345; a name without
            // a numeric prefix makes parseInt throw, which startArthas catches.
            int pid = Integer.parseInt(jvmName.split("@")[0]);
            new QingArthasBootStrap().startArthas(pid,ServerPortHelper.getTelnetPort(),ServerPortHelper.getHttpPort(),ProfilerConst.ARTHAS_SESSION_TIMEOUT);
            ProfilerClientPool.newClientIfNotExist("GLOBAL-PROFILER-USER");
        }
    }

    @Override
    public boolean isStarted() {
        return checkArthasStarted();
    }

    @Override
    public void shutDown() {
        if(checkArthasStarted()) {
            // The request id is the current time in milliseconds as a string, and the wait is
            // bounded by the command's own execute timeout in seconds.
            ArthasRuntimeCmd runtimeCmd = ArthasCmd.stop.newArthasCmd();
            runtimeCmd.setRequestId(System.currentTimeMillis() + "");
            try {
                ProfilerClient client = ProfilerClientPool.newClientIfNotExist("GLOBAL-PROFILER-USER");
                CmdResponseFuture future = client.submitCmd(runtimeCmd);
                CmdExecuteResponse cmdExecuteResponse = future.get(runtimeCmd.getExecuteTimeOut(), TimeUnit.SECONDS);
                // Only status 1 counts as success; every other value is logged as fail.
                String status = cmdExecuteResponse.getStatus() == 1 ? "succeed": "fail";
                LogUtil.info("shut down arthas result,status:" + status + ",response:" +
                        cmdExecuteResponse.getResponse());
            } catch (Exception e) {
                LogUtil.error("exist error on shut down arthas ", e);
            } finally {
                // The pool is cleared whether the stop succeeded, failed, timed out or threw.
                ProfilerClientPool.clearAll();
            }
        }

    }
}
