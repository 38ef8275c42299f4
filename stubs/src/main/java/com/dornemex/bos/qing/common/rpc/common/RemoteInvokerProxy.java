package com.dornemex.bos.qing.common.rpc.common;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Stand-in for the hosting platform: calls an invoker that another node's QRpcSystem exports. */
public class RemoteInvokerProxy {
    private final String invokerId;
    private final String host;

    public RemoteInvokerProxy(QRpcSystemApp app, String invokerId, String host) {
        this.invokerId = invokerId;
        this.host = host;
    }

    public Object invokeMethod(String methodName, Object[] args, long timeoutMillis) throws Throwable {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, QRpcSystem.getPort()), (int) timeoutMillis);
            socket.setSoTimeout((int) timeoutMillis);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(invokerId);
            out.writeObject(methodName);
            out.writeObject(args);
            out.flush();
            Object result = new ObjectInputStream(socket.getInputStream()).readObject();
            if (result instanceof Throwable) {
                throw (Throwable) result;
            }
            return result;
        }
    }
}
