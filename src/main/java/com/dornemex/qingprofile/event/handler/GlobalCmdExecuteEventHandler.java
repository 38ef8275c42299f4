/*
 * Runs a command request carried by an event and reports the outcome through the event's future.
 * Before running, a start of watch, trace or stack gets a cluster-wide traceId appended to its
 * parameters. A response status of 1 succeeds with the whole response. Any other status, or any
 * exception, finishes with CMD_SUBMIT_ERROR.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.domain.CmdExecuteDomain;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

/**
 * 执行命令处理器
 */
public class GlobalCmdExecuteEventHandler implements IProfilerEventHandler{

	@Override
	public void handleEvent(ProfilerEvent event) {
		EventFuture future = event.getFuture();
		try{
			CmdRequest request = (CmdRequest) event.getEventData();
			// This must precede executeCmd so that the appended traceId reaches the command line.
			appendTraceIdForEnhanceCmd(request);
			CmdExecuteDomain executeDomain = new CmdExecuteDomain();
			CmdExecuteResponse response = executeDomain.executeCmd(request);
			// Only status 1 counts as success; the response text becomes the error message
			// otherwise.
			if(response.getStatus() != 1){
				future.finishError(ErrorCode.CMD_SUBMIT_ERROR, response.getResponse());
			}else{
				future.finishSucceed(response);
			}
		}catch(Exception e){
			future.finishError(ErrorCode.CMD_SUBMIT_ERROR, e.getMessage());
		}
	}

	//监控类命令（watch、trace、stack）启动时追加全局唯一的traceId
	private void appendTraceIdForEnhanceCmd(CmdRequest request) {
		if(request.getAction() == CmdAction.start){
			ArthasCmd asCmd = request.getCmd();
			if(asCmd == ArthasCmd.watch || asCmd == ArthasCmd.trace || asCmd == ArthasCmd.stack){
				// The counter lives in the global session shared by all servers, so each enhancing
				// start gets a distinct id. For example, params "demo.Foo bar" with id 42 become
				// "demo.Foo bar --traceId 42".
				long traceId = QingSessionUtil.getGlobalQingSessionImpl().incrBy("qing.profiler.global.traceId", 1);
				String params = request.getCmdParamsLine()+" --traceId "+traceId;
				request.setCmdParamsLine(params);
			}
		}
		
	}

}
