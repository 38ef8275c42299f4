package com.dornemex.bos.qing.common.context;

/** Stand-in for the hosting platform: the context of the platform user making the request. */
public class QingContext {
    private final String userId;

    public QingContext(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
