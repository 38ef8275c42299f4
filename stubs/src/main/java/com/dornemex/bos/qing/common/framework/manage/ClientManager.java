package com.dornemex.bos.qing.common.framework.manage;

import com.dornemex.bos.qing.common.context.QingContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the hosting platform: the live web clients (browser tabs) of each user, client id to page title. */
public class ClientManager {
    private static final Map<String, Map<String, String>> ALIVE = new ConcurrentHashMap<>();

    /** The platform calls this when a request arrives from a user's tab. */
    public static void clientOpened(String userId, String clientId, String title) {
        Map<String, String> clients = ALIVE.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        synchronized (clients) {
            clients.put(clientId, title);
        }
    }

    static void clientClosed(String userId, String clientId) {
        Map<String, String> clients = ALIVE.get(userId);
        if (null != clients) {
            synchronized (clients) {
                clients.remove(clientId);
            }
        }
    }

    public static Map<String, String> getAllAliveClient(QingContext ctx) {
        Map<String, String> clients = ALIVE.get(ctx.getUserId());
        if (null == clients) {
            return new LinkedHashMap<>();
        }
        synchronized (clients) {
            return new LinkedHashMap<>(clients);
        }
    }
}
