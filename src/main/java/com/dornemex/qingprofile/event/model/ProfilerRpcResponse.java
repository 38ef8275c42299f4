/*
 * Result of an HTTP call, held as the payload's JSON text and class name, or as error text when
 * handling failed.
 */
package com.dornemex.qingprofile.event.model;

import com.dornemex.bos.qing.util.JsonUtil;

import java.io.Serializable;

/**
 * HTTP/HTTPS返回的结果
 */
public class ProfilerRpcResponse implements Serializable {
	public ProfilerRpcResponse(Object response) {
		// A null payload leaves both content and class name null; eventHandleError relies on this
		// to build an error-only response.
		if (null != response) {
			this.responseContent = JsonUtil.encodeToString(response);
			this.responseTypeClass = response.getClass().getName();
		}
	}

	public String getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}

	private String errInfo;
	private String responseTypeClass;
	private String responseContent;

	public String getResponseContent() {
		return responseContent;
	}

	public String getResponseTypeClass() {
		return responseTypeClass;
	}

	public static ProfilerRpcResponse eventHandleError(String errInfo) {
		ProfilerRpcResponse response = new ProfilerRpcResponse(null);
		response.setErrInfo(errInfo);
		return response;
	}

}
