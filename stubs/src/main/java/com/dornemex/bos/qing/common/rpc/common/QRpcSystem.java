package com.dornemex.bos.qing.common.rpc.common;

import com.dornemex.bos.qing.common.rpc.model.QRpcInvokerInfo;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.ThreadPoolManage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the hosting platform: the node's RPC endpoint, a socket server on the node's address
 * (java.rmi.server.hostname) and port (qing.rpc.port). A call carries the invoker id, the method name and
 * the arguments by Java serialization; the answer is the result or the exception thrown.
 */
public class QRpcSystem {
    private static final Map<QRpcSystemApp, QRpcSystem> SYSTEMS = new EnumMap<>(QRpcSystemApp.class);
    private final Map<String, QRpcInvokerInfo> invokers = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(new ThreadPoolManage.NamedThreadFactory("QRpc"));
    private final ServerSocket serverSocket;

    private QRpcSystem(String host, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        workers.execute(this::acceptLoop);
    }

    public static synchronized QRpcSystem getSystem(QRpcSystemApp app) {
        QRpcSystem system = SYSTEMS.get(app);
        if (null == system) {
            try {
                system = new QRpcSystem(System.getProperty("java.rmi.server.hostname", "127.0.0.1"), getPort());
            } catch (IOException e) {
                throw new IllegalStateException("can not start the rpc server", e);
            }
            SYSTEMS.put(app, system);
        }
        return system;
    }

    static int getPort() {
        return Integer.getInteger("qing.rpc.port", 7911);
    }

    public void registerInvoker(QRpcInvokerInfo info) {
        invokers.put(info.getId(), info);
    }

    public String getServerIp() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getServerBindPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                LogUtil.error("rpc accept failed", e);
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             ObjectInputStream in = new ObjectInputStream(s.getInputStream());
             ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
            String invokerId = (String) in.readObject();
            String methodName = (String) in.readObject();
            Object[] args = (Object[]) in.readObject();
            Object result;
            try {
                result = invoke(invokerId, methodName, args);
            } catch (InvocationTargetException e) {
                result = e.getCause();
            } catch (Exception e) {
                result = e;
            }
            out.writeObject(result);
        } catch (Exception e) {
            LogUtil.error("rpc call failed", e);
        }
    }

    private Object invoke(String invokerId, String methodName, Object[] args) throws Exception {
        QRpcInvokerInfo info = invokers.get(invokerId);
        if (null == info) {
            throw new IllegalStateException("no rpc invoker " + invokerId);
        }
        for (Method method : info.getInvoker().getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                Object result = method.invoke(info.getInvoker(), args);
                if (info.isTemporary() && "close".equals(methodName)) {
                    invokers.remove(invokerId);
                }
                return result;
            }
        }
        throw new NoSuchMethodException(methodName);
    }
}
