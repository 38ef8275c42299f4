/*
 * Holds one ProfilerClient per user id in a static map, and each method locks that map for its
 * whole body. newClientIfNotExist creates a user's client on first use and reconnects it whenever
 * needReconnect is true; remove and clearAll disconnect the clients they drop.
 */
package com.dornemex.qingprofile;

import com.dornemex.qingprofile.distribute.ServerPortHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProfilerClientPool {

	private static Map<String, ProfilerClient> clientMap = new HashMap<>();

	public static ProfilerClient newClientIfNotExist(String user){
		synchronized (clientMap){
			ProfilerClient pc = clientMap.get(user);
			if(null == pc){
				pc = new ProfilerClient(user);
				clientMap.put(user, pc);
			}

			// A failed reconnect is swallowed, so the client returned may be unavailable;
			// submitCmd then answers with PROFILE_SERVER_NOT_START.
			if(pc.needReconnect()){
				try {
					pc.disconnect();
					pc.connect(ServerPortHelper.getTelnetPort());
				} catch (IOException e) {
				}
			}

			return pc;
		}
	}

	/**
	 * Never creates or reconnects; returns null for an unknown user.
	 */
	public static ProfilerClient getClient(String user){
		synchronized (clientMap){
			return clientMap.get(user);
		}
	}

	public static void remove(String userId){
		synchronized (clientMap){
			ProfilerClient profilerClient = clientMap.remove(userId);
			if(null != profilerClient){
				profilerClient.disconnect();
			}
		}
	}

	public static void clearAll(){
		synchronized (clientMap){
			for(ProfilerClient pc : clientMap.values()){
				pc.disconnect();
			}

			clientMap.clear();
		}
	}
}
