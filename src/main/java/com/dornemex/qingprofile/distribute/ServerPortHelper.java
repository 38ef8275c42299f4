/*
 * Reads three port numbers from system properties once, when the class initializes, falling back
 * to 3661, 8665 and 9521; later property changes are not seen.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.bos.qing.util.SystemPropertyUtil;

public class ServerPortHelper {
    private static int telnetPort = SystemPropertyUtil.getInt("qing.profiler.arthas.telnetPort", 3661);
    private static int httpPort = SystemPropertyUtil.getInt("qing.profiler.arthas.httpPort" ,8665);

    private static int taskServerPort = SystemPropertyUtil.getInt("qing.profiler.taskserver.port" ,9521);

    public static int getTelnetPort(){
        return telnetPort;
    }

    public static int getHttpPort(){
        return httpPort;
    }

    public static int getTaskServerPort(){
        return taskServerPort;
    }
}
