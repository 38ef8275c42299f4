/*
 * Runs profiler commands: a factory is chosen from the command, and it builds an executor for the
 * requested action. executeCmd first loads any globally stored state into the request and asks for
 * an executor with the flag false. executeRemoteCmd skips that loading and passes true. At
 * shutdown, clearOnShutDown stops the logged-in users' non-realtime commands on this node, then
 * force-stops the commands registered under the global profiler user.
 */
package com.dornemex.qingprofile.command.domain;

import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.executor.CmdExecutor;
import com.dornemex.qingprofile.command.executor.NonRealtimeCmdStopLocalExecutor;
import com.dornemex.qingprofile.command.executor.StopLocalCmdExecutor;
import com.dornemex.qingprofile.command.executor.factory.CmdExecutorFactory;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.interfaces.IProfilerUserMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

import java.util.List;
import java.util.Set;

/**
 * Desc :arthas执行cmd命令
 */
public class CmdExecuteDomain {

    public CmdExecuteDomain() {

    }

    public CmdExecuteResponse executeCmd(CmdRequest cmdRequest) {
        // Must run before the factory is chosen, since the factory and executor are picked from
        // the request's command.
        cmdRequest.loadFromGlobalIfExist();
        CmdExecutorFactory factory = CmdExecutorFactory.selectFactory(cmdRequest.getCmd());
        CmdExecutor executor = factory.createCmdExecutor(cmdRequest.getAction(), cmdRequest.getCmd(), false);
        return executor.execute(cmdRequest);
    }

    public CmdExecuteResponse executeRemoteCmd(CmdRequest cmdRequest) {
        CmdAction action = cmdRequest.getAction();
        CmdExecutorFactory executorFactory = CmdExecutorFactory.selectFactory(cmdRequest.getCmd());
        CmdExecutor executor = executorFactory.createCmdExecutor(action, cmdRequest.getCmd(), true);
        return executor.execute(cmdRequest);
    }

    /**
     * @Description 停止所有
     *
     */
    public void clearOnShutDown() {
        IProfilerUserMgr loginMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).newUserMgr();
        List<String> loginedUsers = loginMgr.getLoginedUsers();
        // Per-user commands are stopped before the global user's commands.
        stopNonRealtimeCmd(loginedUsers);
        forceStopGlobalCmd();
    }

    /**
     * @Description 强制停止全局用户在本地运行的命令
     *
     */
    protected void forceStopGlobalCmd() {
        CmdExecutor executor = new StopLocalCmdExecutor();
        // getUserRunningCmds returns a new set, so the loop is unaffected if stopping changes the
        // cache.
        Set<ArthasRuntimeCmd> runningCmds = LocalRunningCmdCacher.getInstance().getUserRunningCmds("GLOBAL-PROFILER-USER");
        for (ArthasRuntimeCmd globalCmd : runningCmds) {
            // Empties the participant list on the cached command object itself before its stop
            // request is built.
            globalCmd.getParticipateUsers().clear();
            executor.execute(CmdRequest.createRequest("GLOBAL-PROFILER-USER", globalCmd));
        }
    }

    /**
     * @Description 停止已登录用户在本地运行的非实时命令
     *
     */
    protected void stopNonRealtimeCmd(List<String> loginedUsers) {
        CmdExecutor executor = new NonRealtimeCmdStopLocalExecutor();
        for (String user : loginedUsers) {
            // Each user's commands come from a new set, stopped one request per command.
            Set<ArthasRuntimeCmd> runningCmds = LocalRunningCmdCacher.getInstance().getUserRunningCmds(user);
            for (ArthasRuntimeCmd cmd : runningCmds) {
                executor.execute(CmdRequest.createRequest(user, cmd));
            }
        }
    }

}
