/*
 * Signals an operation attempted without login, with a fixed message and the NOT_LOGIN code.
 */
package com.dornemex.qingprofile.exception;

/**
 *  Not Login Exception
 */
public class NotLoginException extends ProfilerException {
	public NotLoginException() {
		super("not login");
		errorCode = ErrorCode.NOT_LOGIN;
	}
}
