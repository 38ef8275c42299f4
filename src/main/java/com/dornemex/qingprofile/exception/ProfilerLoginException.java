/*
 * Login failure; both constructors set LOGIN_ERROR, which ProfilerUserMgr uses for timeouts, error
 * replies, interrupts and missing logins.
 */
package com.dornemex.qingprofile.exception;

public class ProfilerLoginException extends ProfilerException {
	public ProfilerLoginException(String message, Throwable e) {
		super(message, e);
		errorCode = ErrorCode.LOGIN_ERROR;
	}

	public ProfilerLoginException(String message) {
		super(message);
		errorCode = ErrorCode.LOGIN_ERROR;
	}
}
