/*
 * Connection failure with a fixed message; the error code is set to
 * ErrorCode.CONNECT_TO_SERVER_ERROR after the superclass constructor runs.
 */
package com.dornemex.qingprofile.exception;

public class ProfileServerConnectException extends ProfileException{

	public ProfileServerConnectException() {
		super("connect to profile server fail");
		errorCode = ErrorCode.CONNECT_TO_SERVER_ERROR;
	}

}
