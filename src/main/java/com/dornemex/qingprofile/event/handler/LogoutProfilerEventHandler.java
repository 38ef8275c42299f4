/*
 * Handles a logout event for one user by stopping running commands whose model asks to exit on
 * logout, and then completes the event's future. The user's own commands are stopped directly.
 * Shared global commands are stopped only once no participating user remains.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.ProfilerClient;
import com.dornemex.qingprofile.ProfilerClientPool;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.executor.CmdExecutor;
import com.dornemex.qingprofile.command.executor.NonRealtimeCmdStopLocalExecutor;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

import java.util.Set;

public class LogoutProfilerEventHandler  implements IProfilerEventHandler{

	@Override
	public void handleEvent(ProfilerEvent event) {
		String qUserId = (String)event.getEventData();
		LogUtil.info("profiler user logout:"+qUserId);
		// A user without a pooled client has nothing running here; no client is created for them.
		ProfilerClient profileClient = ProfilerClientPool.getClient(qUserId);
		if(null == profileClient){
			event.getFuture().finishSucceed("logged out succeed");
			return ;
		}
		
		// Each stopped command also has its session entry removed under the key built by
		// CmdHelper.buildCmdTaskKey.
		Set<ArthasRuntimeCmd>  nonGlobalRunningCmds =  LocalRunningCmdCacher.getInstance().getUserRunningCmds(qUserId);
		CmdExecutor nonRealtimeCmdStopLocalExecutor = new NonRealtimeCmdStopLocalExecutor();
		for(ArthasRuntimeCmd cmd : nonGlobalRunningCmds){
			if(!cmd.getCmdModel().isAutoExitOnLogout())
				continue;
			String cmdKey     = CmdHelper.buildCmdTaskKey(cmd);
			CmdExecuteResponse response = nonRealtimeCmdStopLocalExecutor.execute(CmdRequest.createRequest(qUserId, cmd));
			LogUtil.info("QProfiler->cancel cmd for logout ， user:"+qUserId+",cmdKey="+cmdKey);
			LogUtil.info("QProfiler->cancel cmd response: "+response.getResponse()+",cmdKey="+cmdKey);
			QingSessionUtil.getGlobalQingSessionImpl().remove(cmdKey);
		}
		//全局命令需要处理多用户使用的问题，去掉
		Set<ArthasRuntimeCmd> globalCmds =  LocalRunningCmdCacher.getInstance().getUserRunningCmds("GLOBAL-PROFILER-USER");
		// Global commands are shared by the users in their participant set. For example, with
		// participants {a, b}, logout of a leaves {b} and the command keeps running; a later
		// logout of b empties the set and stops the command under the global user id.
		for(ArthasRuntimeCmd globalCmd : globalCmds){
			if(!globalCmd.getCmdModel().isAutoExitOnLogout())
				continue;
			Set<String> participaters = globalCmd.getParticipateUsers();
			// remove returns false when this user never joined the command, so commands run only
			// by others are left untouched.
			if(participaters.remove(qUserId)){
				if(participaters.isEmpty()){
					String cmdKey = CmdHelper.buildCmdTaskKey(globalCmd);
					LogUtil.info("QProfiler->cancel global cmd for logout ， user:"+qUserId+",cmdKey="+cmdKey);
					CmdExecuteResponse response = nonRealtimeCmdStopLocalExecutor.execute(CmdRequest.createRequest("GLOBAL-PROFILER-USER", globalCmd));
					LogUtil.info("QProfiler->cancel cmd response: "+response.getResponse()+",cmdKey="+cmdKey);
					QingSessionUtil.getGlobalQingSessionImpl().remove(cmdKey);
				}
			}
		}
		
		// Completing the future releases whoever is waiting on this event's completion.
		event.getFuture().finishSucceed("logged out succeed");
	}

}
