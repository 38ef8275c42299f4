package com.dornemex.bos.qing.common.rpc.model;

/** Stand-in for the hosting platform: an object exported for remote calls under an id; a temporary one is dropped once it is closed. */
public class QRpcInvokerInfo {
    private final String id;
    private final Object invoker;
    private final boolean temporary;

    public QRpcInvokerInfo(String id, Object invoker, boolean temporary) {
        this.id = id;
        this.invoker = invoker;
        this.temporary = temporary;
    }

    public static QRpcInvokerInfo invokerOf(String id, Object invoker, boolean temporary) {
        return new QRpcInvokerInfo(id, invoker, temporary);
    }

    public String getId() {
        return id;
    }

    public Object getInvoker() {
        return invoker;
    }

    public boolean isTemporary() {
        return temporary;
    }
}
