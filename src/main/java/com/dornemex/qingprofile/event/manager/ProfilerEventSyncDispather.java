/*
 * Routes each profiler event to the handler for its type and returns an EventFuture that the
 * handler completes. One instance is built eagerly and shared. Its monitor serializes every
 * dispatch, so no two handler calls overlap, whatever their event types.
 */
package com.dornemex.qingprofile.event.manager;

import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.event.handler.IProfilerEventHandler;
import com.dornemex.qingprofile.event.handler.ProfilerEventHandlerFactory;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;

public class ProfilerEventSyncDispather {
	private ProfilerEventSyncDispather() {
	}

	private static final ProfilerEventSyncDispather instance = new ProfilerEventSyncDispather();

	public static ProfilerEventSyncDispather getInstance() {
		return instance;
	}

	/**
	 * 必须加同步！因为多线程环境下怕IProfilerEventHandler的handleEvent发生并发调用
	 */
	public synchronized EventFuture pushEvent(ProfilerEvent event) {
		// The future is attached to the event before the handler runs, so the handler can reach it
		// through the event and complete it.
		EventFuture future = new EventFuture();
		event.setFuture(future);
		IProfilerEventHandler handler = ProfilerEventHandlerFactory.getHandler(event.getEventType());
		LogUtil.info("QProfiler->handle event:" + event.getEventType());
		handler.handleEvent(event);
		return future;
	}
}
