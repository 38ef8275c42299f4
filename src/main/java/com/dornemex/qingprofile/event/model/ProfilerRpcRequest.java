/*
 * Wraps an event for HTTP transport as its JSON text plus its runtime class name, which tells the
 * receiver which class to rebuild. The event must be non-null because its class is read.
 */
package com.dornemex.qingprofile.event.model;

import com.dornemex.bos.qing.util.JsonUtil;

import java.io.Serializable;

/**
 * 用于HTTP/HTTPS协议请求的封装，该类目前只能用于可以转成json的事件，无法处理需要传入二进制流的事件。
 */
public class ProfilerRpcRequest implements Serializable {
	private String eventInJson;
	private String className;

	public ProfilerRpcRequest(Object event) {
		this.eventInJson = JsonUtil.encodeToString(event);
		this.className = event.getClass().getName();
	}

	public String getEventInJson() {
		return eventInJson;
	}

	public String getClassName() {
		return className;
	}
}
