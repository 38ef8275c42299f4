/*
 * Command-submission failure coded CMD_SUBMIT_ERROR; the wrapping constructor puts the cause's
 * class name and message into its own message.
 */
package com.dornemex.qingprofile.exception;

/**
 *  Submit Cmd Exception
 */
public class CmdSubmitException extends ProfilerException {
	public CmdSubmitException(Exception e) {
		super("cmd submit error:"+e.getClass().getName()+ " " + e.getMessage(), e);
		errorCode = ErrorCode.CMD_SUBMIT_ERROR;
	}
	public CmdSubmitException(String errorMsg) {
		super(errorMsg);
		errorCode = ErrorCode.CMD_SUBMIT_ERROR;
	}
}
