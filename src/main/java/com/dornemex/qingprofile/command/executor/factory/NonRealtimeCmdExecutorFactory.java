/*
 * Builds executors for non-realtime commands from the action alone, without consulting the
 * command. A local request gets a start or stop executor directly, while a distributed request
 * wraps the same local executor in a manual distribution executor.
 */
package com.dornemex.qingprofile.command.executor.factory;

import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.executor.CmdExecutor;
import com.dornemex.qingprofile.command.executor.CommonDistributeCmdManualExecutor;
import com.dornemex.qingprofile.command.executor.NonRealtimeCmdStartLocalExecutor;
import com.dornemex.qingprofile.command.executor.NonRealtimeCmdStopLocalExecutor;
import com.dornemex.qingprofile.command.model.ArthasCmd;

/**
 * 
 * 类NonRealtimeCmdExecutorFactory.java的实现描述：非实时命令executor工厂类，需要去区分start命令和stop命令
 * 
 */
public class NonRealtimeCmdExecutorFactory extends CmdExecutorFactory {

    @Override
    public CmdExecutor createCmdExecutor(CmdAction action, ArthasCmd cmd, boolean forLocalProfiler) {
        // Actions other than start and stop fall through to the distributed switch below, which
        // has no case for them either.
        if (forLocalProfiler) {
            switch (action) {
                case stop:
                    return new NonRealtimeCmdStopLocalExecutor();
                case start:
                    return new NonRealtimeCmdStartLocalExecutor();
                default:
                    break;
            }
        }
        switch (action) {
            case stop:
                return new CommonDistributeCmdManualExecutor(new NonRealtimeCmdStopLocalExecutor());
            case start:
                return new CommonDistributeCmdManualExecutor(new NonRealtimeCmdStartLocalExecutor());

        }
        // Reached for any action other than start or stop, so the caller receives null.
        return null;
    }

}
