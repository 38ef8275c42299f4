/*
 * Failure to reach the profile server, with a fixed message and the CONNECT_TO_SERVER_ERROR code.
 */
package com.dornemex.qingprofile.exception;

/**
 * 连接Profile Server失败
 */
public class ProfilerServerConnectException extends ProfilerException {
	public ProfilerServerConnectException() {
		super("connect to profile server fail");
		errorCode = ErrorCode.CONNECT_TO_SERVER_ERROR;
	}

}
