/*
 * Keeps one ProfileClient per user id in a static map and hands it out, reconnecting a client
 * whose session is not available. Every access locks the map, so creation, reconnection, removal
 * and clearing run one at a time across callers.
 */
package com.dornemex.qingprofile;

import com.dornemex.qingprofile.distribute.ProfileServerConfigure;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProfileClientPool {
    /**
     * Keyed by user id; every access holds the map's monitor.
     */
    private static Map<String,ProfileClient> clientMap = new HashMap<>();

    /**
     * The client is returned even when no local server config exists or reconnecting failed, so
     * its isAvailable may still be false.
     */
    public static ProfileClient newClientIfNotExist(String user) {
        synchronized (clientMap) {
            ProfileClient pc = clientMap.get(user);
            if (null == pc) {
                pc = new ProfileClient(user);
                clientMap.put(user,pc);
            }
            if (!pc.isAvailable()) {
                //连接无效则重试
                try {
                    ProfileServerConfigure configure = ProfilerManager.getLocalServerConfig();
                    if (null != configure) {
                        // Closes the old socket before connect replaces it with a new client.
                        pc.disconnect();
                        pc.connect(configure.getTelnetPort());
                    }
                } catch (IOException e) {

                }
            }
            return pc;
        }
    }

    /**
     * Returns null for an unknown user, and never connects or reconnects.
     */
    public static ProfileClient getClient(String userId)
    {
        synchronized (clientMap) {
            return clientMap.get(userId);
        }
    }

    /**
     * The removed client is disconnected as well as dropped from the map.
     */
    public static void remove(String userId)
    {
        synchronized (clientMap) {
            ProfileClient profileClient = clientMap.remove(userId);
            if (null != profileClient) {
                profileClient.disconnect();
            }
        }
    }

    public static void clearAll()
    {
        synchronized (clientMap) {
            for (ProfileClient pc : clientMap.values()) {
                pc.disconnect();
            }
            clientMap.clear();
        }
    }
}
