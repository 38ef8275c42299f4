/*
 * Shared constants for the profiler: pseudo-user IDs, system property names for ports and the
 * epoch, cache key prefixes, and the RPC actor name.
 */
package com.dornemex.qingprofile.common;

public interface ProfilerConst {

    String GLOBAL_USER = "GLOBAL-PROFILER-USER";

    String TEMP_USER = "REALTIME-TEMP-USER";

    String PROP_TELNET_PORT = "qing.profiler.arthas.telnetPort";

    String PROP_HTTP_PORT = "qing.profiler.arthas.httpPort";

    String PROP_TASK_SERVER_PORT = "qing.profiler.taskserver.port";

    /**
     * Evaluates to 600.
     */
    int ARTHAS_SESSION_TIMEOUT = 10 * 60;

    String PRFIX_LOG = "QProfiler->";

    String GLOBAL_TRACE_ID_KEY = "qing.profiler.global.traceId";

    /**
     * Ends with "-" so that an identifier can be appended to form the full key.
     */
    String HEAP_DUMP_RESULT_KEY = "qing.profiler.heapdump-";

    String HEAP_DUMP_RESPONSE_KEY = "qing.profiler.heapdump.cmd.response";

    String HEAP_DUMP_REQUEST_ID_SET_KEY = "qing.profiler.heapdump.cmd.requestIds";

    /**
     * Same property name that CmdHelper reads literally when it builds task keys.
     */
    String EPOCH_PROP = "qing.profiler.epoch";

    String EPOCH_LOCK_key = "QProfiler.Lock.Epoch";

    String USER_CLIENTID_KEY_PREFIX = "QProfiler.ClientId";

    /**
     * ProfilerGroupHelper.getUserIdLoginKey prefixes this with the cluster group name.
     */
    String USER_LOGIN_KEY_PREFIX = "qing.profiler.user.login-";

    String ALL_PROFILER_LOGINED_USER_IDS = "qing.profiler.login.user.ids";

    String AKKA_PROFILER_ACTOR_NAME = "QingProfilerRpc";

}
