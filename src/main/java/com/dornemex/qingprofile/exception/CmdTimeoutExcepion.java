/*
 * Command-timeout failure; each constructor codes it CMD_TIMEOUT_ERROR, and the cause-only form
 * leaves the message null.
 */
package com.dornemex.qingprofile.exception;

/**
 * Cmd Timeout Exception
 */
public class CmdTimeoutExcepion extends ProfilerException {
	public CmdTimeoutExcepion(Throwable e) {
		super(ErrorCode.CMD_TIMEOUT_ERROR, e);
	}

	public CmdTimeoutExcepion(String message, Throwable e) {
		super(message, e);
		errorCode = ErrorCode.CMD_TIMEOUT_ERROR;
	}

	public CmdTimeoutExcepion(String message) {
		super(message);
		errorCode = ErrorCode.CMD_TIMEOUT_ERROR;
	}

}
