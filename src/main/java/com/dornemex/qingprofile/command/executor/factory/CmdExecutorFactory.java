/*
 * Picks the executor factory for an Arthas command from its command model. Realtime commands get
 * the realtime factory and every other command type gets the non-realtime one. The chosen subclass
 * then builds the executor for a given action and locality.
 */
package com.dornemex.qingprofile.command.executor.factory;

import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.executor.CmdExecutor;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdModel;
import com.dornemex.qingprofile.common.CmdHelper;

/**
 * 
 * 类CmdExecutorFactory.java的实现描述：cmdEexecutor工厂
 * 
 */
public abstract class CmdExecutorFactory {

    // 根据arthas命令的action以及是否只在本机执行来创建不同的executor
    public abstract CmdExecutor createCmdExecutor(CmdAction action, ArthasCmd cmd, boolean forLocal);

    // 利用工厂方法模式，直接根据cmd来创建Executor
    public static CmdExecutorFactory selectFactory(ArthasCmd cmd) {
        CmdModel cmdModel = CmdHelper.getCmdModel(cmd);
        int cmdType = cmdModel.getCmdType();
        // Any cmdType other than REALTIME_CMD_TYPE falls to the non-realtime factory.
        if (cmdType == CmdModel.REALTIME_CMD_TYPE) {
            return new RealtimeCmdExecutorFactory();
        } else {
            return new NonRealtimeCmdExecutorFactory();
        }
    }
}
