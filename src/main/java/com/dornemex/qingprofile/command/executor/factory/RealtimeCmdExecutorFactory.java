/*
 * Builds executors for realtime commands, without consulting the action argument. A local request
 * gets an executor chosen by the command itself. A distributed request gets a partial-server
 * executor when the command model limits execution to part of the servers. Otherwise the
 * distributed request wraps that same local executor in a manual distribution executor, so each
 * profiler runs it locally.
 */
package com.dornemex.qingprofile.command.executor.factory;

import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.executor.AppendEnhanceCmdExecutor;
import com.dornemex.qingprofile.command.executor.CmdExecutor;
import com.dornemex.qingprofile.command.executor.CommonDistributeCmdManualExecutor;
import com.dornemex.qingprofile.command.executor.HeapdumpCmdExecutor;
import com.dornemex.qingprofile.command.executor.PartialRealtimeCmdExecutor;
import com.dornemex.qingprofile.command.executor.RealtimeCmdExecutor;
import com.dornemex.qingprofile.command.executor.ResetCmdExecutor;
import com.dornemex.qingprofile.command.executor.ShutDownCmdExecutor;
import com.dornemex.qingprofile.command.executor.SusppenCmdExecutor;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdModel;
import com.dornemex.qingprofile.common.CmdHelper;

/**
 * 
 * 类RealtimeCmdExecutorFactory.java的实现描述：实时类命令executorFactory
 * 
 */
public class RealtimeCmdExecutorFactory extends CmdExecutorFactory {

    @Override
    public CmdExecutor createCmdExecutor(CmdAction action, ArthasCmd cmd, boolean forLocalProfiler) {
        if (forLocalProfiler) {
            // 如果只考虑本机才执行，则只需要返回本机的实时执行的executor
            return getLocalRealtimeExecutor(cmd);
        } else {
            CmdModel cmdModel = CmdHelper.getCmdModel(cmd);
            int serverExecuteRegion = cmdModel.getServerExecuteRegion();
            // Only EXECUTE_PARTIAL_SERVER takes this path; every other region value is distributed
            // through the local executor below.
            if (serverExecuteRegion == CmdModel.EXECUTE_PARTIAL_SERVER) {
                return new PartialRealtimeCmdExecutor();
            } else {
                // 分发到各个profiler，每个profiler用本机实时executor执行
                return new CommonDistributeCmdManualExecutor(getLocalRealtimeExecutor(cmd));
            }
        }

    }

    // 本机实时执行的executor
    protected CmdExecutor getLocalRealtimeExecutor(ArthasCmd cmd) {
        CmdExecutor executor = null;
        // The stop command maps to a shutdown executor, and the three append commands share one
        // enhancement executor. Any command not listed gets the generic realtime executor, so this
        // method never returns null.
        switch (cmd) {
            case susppend:
                executor = new SusppenCmdExecutor();
                break;
            case stop:
                executor = new ShutDownCmdExecutor();
                break;
            case reset:
                executor = new ResetCmdExecutor();
                break;
            case appendstack:
            case appendwatch:
            case appendtrace:
                executor = new AppendEnhanceCmdExecutor();
                break;
            case heapdump:
                executor = new HeapdumpCmdExecutor();
                break;
            default:
                executor = new RealtimeCmdExecutor();
                break;
        }
        return executor;
    }

}
