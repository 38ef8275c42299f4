package com.dornemex.bos.qing.common.framework.server.task;

import java.util.Collection;
import java.util.List;

/** Stand-in for the hosting platform: the web client of the request this thread serves. */
public class ServerRequestInvokeContext {
    private static final ThreadLocal<ServerRequestInvokeContext> CURRENT = new ThreadLocal<>();
    private final String clientID;
    private final List<String> relativeClientIDs;

    public ServerRequestInvokeContext(String clientID, List<String> relativeClientIDs) {
        this.clientID = clientID;
        this.relativeClientIDs = relativeClientIDs;
    }

    /** The platform sets the context when a request thread starts (null clears it). */
    public static void set(ServerRequestInvokeContext context) {
        CURRENT.set(context);
        AsyncReqInvokeContext.carry(null == context ? null : context.clientID);
    }

    public static ServerRequestInvokeContext get() {
        return CURRENT.get();
    }

    public String getClientID() {
        return clientID;
    }

    public Collection<String> getRelativeClientIDs() {
        return relativeClientIDs;
    }
}
