package com.dornemex.bos.qing.common.framework.manage;

import com.dornemex.bos.qing.common.context.QingContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the hosting platform: the registry of client-closed listeners, keyed by their listener key. */
public class ClientStateListenerMgr {
    private static final ClientStateListenerMgr INSTANCE = new ClientStateListenerMgr();
    private final Map<String, IClientClosedListener> listeners = new ConcurrentHashMap<>();

    public static ClientStateListenerMgr getInstance() {
        return INSTANCE;
    }

    public void registerListener(IClientClosedListener listener) {
        listeners.put(listener.getListenerKey(), listener);
    }

    public void removeListener(String listenerKey) {
        listeners.remove(listenerKey);
    }

    /** The platform calls this when a user's tab closes. */
    public void fireClientClosed(QingContext qingContext, String clientId) {
        ClientManager.clientClosed(qingContext.getUserId(), clientId);
        for (IClientClosedListener listener : new ArrayList<>(listeners.values())) {
            listener.onClientClosed(qingContext, clientId);
        }
    }
}
