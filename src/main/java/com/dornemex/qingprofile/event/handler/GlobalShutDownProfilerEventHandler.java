/*
 * Shuts down the profiler in two commands, suspend and then shutdown, guarded by a global lock
 * named after QingProfileService. The lock is only tried, so a concurrent shutdown fails at once
 * with "busy now, try later". A response status of 0 from either command stops the sequence with
 * SHUTDOWN_PROFILE_ERROR and the response text. An exception yields a generic error message.
 */
package com.dornemex.qingprofile.event.handler;

import com.dornemex.bos.qing.common.lock.ILock;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.qingprofile.QingProfileService;
import com.dornemex.qingprofile.command.domain.CmdExecuteDomain;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.dornemex.qingprofile.interfaces.IProfilerLockerProvider;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;

/**
 * 整个集群中的关闭处理事件
 */
public class GlobalShutDownProfilerEventHandler implements IProfilerEventHandler{

	@Override
	public void handleEvent(ProfilerEvent event) {
		EventFuture eventFuture  = event.getFuture();
		IProfilerLockerProvider lockerProvider = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getLockerProvider();
		ILock lock = lockerProvider.newGlobalLocker(QingProfileService.class.getName());
		boolean suceed = false;
		try{
			// tryLock does not wait, so a caller that loses the race gets the busy error.
			suceed = lock.tryLock();
			if(!suceed){
				eventFuture.finishError(ErrorCode.SHUTDOWN_PROFILE_ERROR, "busy now ,try later");
				return;
			}
			CmdExecuteDomain executeDomain = new CmdExecuteDomain();
			CmdExecuteResponse response = executeDomain.executeCmd(CmdRequest.createSusppendRequest());
			// Here only status 0 counts as failure, unlike the command handler, which requires
			// status 1 for success.
			if(response.getStatus() == 0){
				eventFuture.finishError(ErrorCode.SHUTDOWN_PROFILE_ERROR, response.getResponse());
				return;
			}
			// Shutdown is sent only after suspend has succeeded.
			response = executeDomain.executeCmd(CmdRequest.createShutdownRequest());
			if(response.getStatus() == 0){
				eventFuture.finishError(ErrorCode.SHUTDOWN_PROFILE_ERROR, response.getResponse());
				return;
			}
			eventFuture.finishSucceed("shutdown profiler succeed");
		}catch(Exception e){
			eventFuture.finishError(ErrorCode.SHUTDOWN_PROFILE_ERROR, "shutdown profiler error");
		}finally{
			// The flag makes sure the lock is released only if tryLock acquired it.
			if(suceed){
				lock.unlock();
			}
		}
	}
	
}
