package com.dornemex.bos.qing.response;

/** Stand-in for the hosting platform: a successful answer to the web UI. */
public class ResponseSuccessWrap {
    private final boolean success = true;
    private final Object data;

    public ResponseSuccessWrap(Object data) {
        this.data = data;
    }
}
