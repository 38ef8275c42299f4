/*
 * Rejects a repeated command, naming its request id and command, with code DUPLICATE_CMD.
 */
package com.dornemex.qingprofile.exception;

public class DuplicateRequestException extends ProfilerException {
	public DuplicateRequestException(String requestId, String cmd) {
		super("duplicate cmd submit.requestId:" + requestId + ",cmd:" + cmd);
		errorCode = ErrorCode.DUPLICATE_CMD;
	}
}
