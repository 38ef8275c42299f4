package com.dornemex.bos.qing.response;

import com.dornemex.bos.qing.util.StackTraceUtil;

/** Stand-in for the hosting platform: an error answer to the web UI. */
public class ResponseErrorWrap {
    private final boolean success = false;
    private final int errorCode;
    private final String errorMsg;
    private String detail;

    public ResponseErrorWrap(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public ResponseErrorWrap(int errorCode, String errorMsg, Throwable cause) {
        this(errorCode, errorMsg);
        this.detail = StackTraceUtil.getStackTrace(cause);
    }
}
