/*
 * Serves a remote command request by parsing its JSON into a CmdRequest and pushing it as a
 * LOCAL_SUBMIT_CMD event through the synchronous dispatcher. It blocks until that event's future
 * finishes and wraps the future's data in an RPC response. If the wait is interrupted, a
 * CMD_SUBMIT_ERROR response for the same runtime command is returned.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.event.manager.ProfilerEventSyncDispather;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerEventType;
import com.dornemex.qingprofile.event.model.ProfilerRpcResponse;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

public class ArthasCmdExecuteRpcEventHandler implements IRpcProfilerEventHandler{

	@Override
	public ProfilerRpcResponse handleEvent(String eventContent) {
		CmdRequest cmdRequest = CmdRequest.fromJson(eventContent);
		EventFuture eventFuture = ProfilerEventSyncDispather.getInstance().pushEvent(new ProfilerEvent(ProfilerEventType.LOCAL_SUBMIT_CMD, cmdRequest));
		try {
			// Blocks the RPC thread until the local command handler finishes the future.
			eventFuture.waitFinish();
			CmdExecuteResponse executeResponse = (CmdExecuteResponse)eventFuture.getData();
			return new ProfilerRpcResponse(executeResponse);
		} catch (InterruptedException e) {
			CmdExecuteResponse err = CmdHelper.buildCmdErrorResponse("cmd execute thread interrupted", ErrorCode.CMD_SUBMIT_ERROR, cmdRequest.getRuntimeCmd());
			return new ProfilerRpcResponse(err);
		}
		
	}
	
}
