/*
 * Carries one dispatched event: its type, an untyped payload whose shape depends on the type, the
 * EventFuture the dispatcher attaches, and optional caller contexts.
 */
package com.dornemex.qingprofile.event.model;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;

/**
 * 事件定义
 */
public class ProfilerEvent {
	public ProfilerEvent(ProfilerEventType eventType, Object eventData) {
		super();
		this.eventType = eventType;
		this.eventData = eventData;
		// The invoke context is captured when the event is built, not when a handler later reads
		// it.
		this.invokeContext = ServerRequestInvokeContext.get();
	}

	private ProfilerEventType eventType;
	private Object eventData;
	private EventFuture future;
	/**
	 * Stays null unless the creator sets it; loginGlobal sets it, but the logout paths here do
	 * not.
	 */
	private QingContext qingContext;
	private ServerRequestInvokeContext invokeContext;

	public ServerRequestInvokeContext getInvokeContext() {
		return invokeContext;
	}

	public QingContext getQingContext() {
		return qingContext;
	}

	public void setQingContext(QingContext qingContext) {
		this.qingContext = qingContext;
	}

	public ProfilerEventType getEventType() {
		return eventType;
	}

	public Object getEventData() {
		return eventData;
	}

	public EventFuture getFuture() {
		return future;
	}

	public void setFuture(EventFuture future) {
		this.future = future;
	}

}
