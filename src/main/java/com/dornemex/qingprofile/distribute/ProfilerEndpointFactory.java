/*
 * Holds the process-wide endpoint in a volatile static, so a value set on one thread is seen by
 * readers on others; it stays null until setEndpoint runs.
 */
package com.dornemex.qingprofile.distribute;

public class ProfilerEndpointFactory {

	private static volatile IProfilerConfigCenterEndpoint profilerEndpoint;

	public static void setEndpoint(IProfilerConfigCenterEndpoint endpoint){
		profilerEndpoint = endpoint;
	}

	public static IProfilerConfigCenterEndpoint getProfilerEndpoint(){
		return profilerEndpoint;
	}
}
