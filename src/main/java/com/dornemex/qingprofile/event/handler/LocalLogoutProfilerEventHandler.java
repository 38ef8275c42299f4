/*
 * Logs a user out of this node. It stops the user's running commands that are flagged to exit on
 * logout, detaches the user from global commands and stops any left with no participants. It then
 * clears the user's session keys, profiler client and close listener. Each stopped command's
 * session entry is removed under the key built from that command. The future is completed with a
 * fixed success message after all steps.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.bos.qing.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.bos.qing.common.framework.manage.IClientClosedListener;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.ProfilerManager;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.executor.CmdExecutor;
import com.dornemex.qingprofile.command.executor.NonRealtimeCmdStopLocalExecutor;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.common.ProfilerGroupHelper;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.model.ProfilerLogoutInfo;
import com.dornemex.qingprofile.web.QProfileClientClosedListener;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

import java.util.Set;

/**
 * @description: node尝试处理当前节点注销的事件
 */
public class LocalLogoutProfilerEventHandler implements IProfilerEventHandler {
    @Override
    public void handleEvent(ProfilerEvent event) {
        // The event data must be a ProfilerLogoutInfo; any other type throws ClassCastException
        // before any cleanup.
        ProfilerLogoutInfo logoutInfo = (ProfilerLogoutInfo) event.getEventData();
        String qUserId = logoutInfo.getUserId();
        LogUtil.info("QProfiler->profiler user logout local，userId:" + qUserId + ",localIp:" + ProfilerManager.getLocalProfilerAddress());
        //取消当前尚未执行完毕的命令
        Set<ArthasRuntimeCmd> nonGlobalRunningCmds = LocalRunningCmdCacher.getInstance().getUserRunningCmds(qUserId);
        CmdExecutor executor = new NonRealtimeCmdStopLocalExecutor();
        for (ArthasRuntimeCmd cmd : nonGlobalRunningCmds) {
            // Commands not flagged to exit on logout keep running after the user leaves.
            if (!cmd.getCmdModel().isAutoExitOnLogout()) {
                continue;
            }
            String cmdKey = CmdHelper.buildCmdTaskKey(cmd);
            //取消异步命令
            CmdExecuteResponse response = executor.execute(CmdRequest.createRequest(qUserId, cmd));
            LogUtil.info("QProfiler->cancel cmd for logout，user:" + qUserId + ",cmdKey=" + cmdKey);
            LogUtil.info("QProfiler->cancel cmd response: " + response.getResponse() + ",cmdKey=" + cmdKey);
            // The session entry is removed under the same key shown in the log lines above.
            QingSessionUtil.getGlobalQingSessionImpl().remove(cmdKey);
        }
        //全局命令仅在没有参与用户时取消
        Set<ArthasRuntimeCmd> globalCmds = LocalRunningCmdCacher.getInstance().getUserRunningCmds("GLOBAL-PROFILER-USER");
        for (ArthasRuntimeCmd globalCmd : globalCmds) {
            if (!globalCmd.getCmdModel().isAutoExitOnLogout()) {
                continue;
            }
            Set<String> participaters = globalCmd.getParticipateUsers();
            // remove runs first, so a user who was not a participant never triggers a stop, even
            // if the set is already empty. For example, with participants {a, b}, a's logout
            // leaves {b} and the command keeps running. When b then logs out, the set becomes
            // empty and the command is stopped.
            if (participaters.remove(qUserId) && participaters.isEmpty()) {
                String cmdKey = CmdHelper.buildCmdTaskKey(globalCmd);
                LogUtil.info("QProfiler->cancel global cmd for logout ， user:" + qUserId + ",cmdKey=" + cmdKey);
                CmdExecuteResponse response = executor.execute(CmdRequest.createRequest("GLOBAL-PROFILER-USER", globalCmd));
                LogUtil.info("QProfiler->cancel cmd response: " + response.getResponse() + ",cmdKey=" + cmdKey);
                QingSessionUtil.getGlobalQingSessionImpl().remove(cmdKey);
            }
        }
        //当前用户在集群中登出
        String loginKey = ProfilerGroupHelper.getUserIdLoginKey() + qUserId;
        QingSessionUtil.getGlobalQingSessionImpl().remove(loginKey);
        QingSessionUtil.getGlobalQingSessionImpl().removeSetValue(ProfilerGroupHelper.getLoginUserIdSetKey(), qUserId);
        //移除qprofiler custom client for user
        ProfilerClientPool.remove(qUserId);
        //移除当前用户的登出事件注册
        IClientClosedListener clientClosedListener = new QProfileClientClosedListener(qUserId);
        // A new listener for the same user is built only to get its key, which must match the key
        // of the listener registered at login for the removal to find it.
        ClientStateListenerMgr.getInstance().removeListener(clientClosedListener.getListenerKey());
        event.getFuture().finishSucceed("logged out succeed");
    }
}
