package com.dornemex.bos.qing.common.framework.server.task;

/** Stand-in for the hosting platform: the request's client id, carried into the threads a request thread starts. */
public class AsyncReqInvokeContext {
    private static final InheritableThreadLocal<AsyncReqInvokeContext> CURRENT = new InheritableThreadLocal<>();
    private final String clientID;

    private AsyncReqInvokeContext(String clientID) {
        this.clientID = clientID;
    }

    static void carry(String clientID) {
        CURRENT.set(null == clientID ? null : new AsyncReqInvokeContext(clientID));
    }

    public static AsyncReqInvokeContext get() {
        return CURRENT.get();
    }

    public String getClientID() {
        return clientID;
    }
}
