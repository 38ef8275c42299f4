/*
 * Shared profiler constants: session cache and lock keys, system property names, port property
 * names, exit codes and a log prefix.
 */
package com.dornemex.qingprofile.common;

public interface ProfileConst
{
    public static final String ARTHAS_PROFILER_SERVERKEY = "arthas-profiler-serverkey";

    public static final String LOGIN_KEY = "profiler-login";

    public static final int START_SERVER = 1;

    public static final int ONLY_ATTACH = 0;

    public static final String GLOBAL_USER = "GLOBAL-PROFILER-USER";

    public static final int AUTO_EXIT_CODE = -9999;
    public static final int LOGOUT_EXIT_CODE = -9998;

    public static final String DEFAULT_EMPTY_CLIENTID = "EMPTYCLIENTID";

    /**
     * Serves as both the cache key of ProfilerServerConfigs and the name of the global lock that
     * ServerConfigRefresher takes around reading and writing it.
     */
    public static final String PROFILE_SERVER_INFO_CACHE_KEY = "Qing-Profiler-Server-Infos";
    public static final String PROP_TELNET_PORT = "profilerTelnetPort";
    public static final String PROP_HTTP_PORT = "profilerHttpPort";
    public static final String PROP_TASK_SERVER_PORT = "httpTaskServerPort";

    public static final int TELNET_TIMEOUT = 3 * 60;
    public static final String PRFIX_LOG = "QProfiler->";

    /**
     * DfsProfilerServerMgr sets this system property to the current epoch number when the profiler
     * starts.
     */
    public static final String EPOCH_PROP = "qing.profiler.epoch";
    public static final String LOGIN_EPOCH_PROP = "qing.profiler.loginepoch";
    /**
     * Name of the global lock that DfsProfilerServerMgr holds while deciding whether to increment
     * the epoch.
     */
    public static final String EPOCH_LOCK_key = "QProfiler.Lock.Epoch";

    public static final String USER_CLIENTID_KEY_PREFIX = "QProfiler.ClientId";


}
