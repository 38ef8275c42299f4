/*
 * Keeps a fixed registry that maps each supported Arthas command to its CmdModel, built once in
 * the static initializer, along with helpers that derive identities from those models. Callers
 * look up a model, choose the executing user (global models resolve to one shared constant user),
 * rebuild request IDs for the wildcard client ID, and build cache and task keys from the request
 * ID, the command name and the epoch system property. The class also builds error responses and
 * JSON parsers whose CmdResult decoder produces a concrete result class chosen by the caller.
 */
package com.dornemex.qingprofile.common;

import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.qingprofile.command.impl.sqltrace.SqlTraceList;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdModel;
import com.dornemex.qingprofile.command.resultrender.DefaultCmdResultIntercepter;
import com.dornemex.qingprofile.command.resultrender.ICmdResultIntercepter;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.cmdresult.CpuSampleResult;
import com.taobao.arthas.ext.cmdresult.DashBoardResult;
import com.taobao.arthas.ext.cmdresult.EnhanceCmdResult;
import com.taobao.arthas.ext.cmdresult.HeapDumpResult;
import com.taobao.arthas.ext.cmdresult.KeyValueResult;
import com.taobao.arthas.ext.cmdresult.MonitorResult;
import com.taobao.arthas.ext.cmdresult.TextResult;
import com.taobao.arthas.ext.cmdresult.TraceCmdResult;

import java.util.HashMap;
import java.util.Map;

public class CmdHelper {

    /**
     * Registry keyed by command enum. The static initializer fills it and the methods below only
     * read it, so it needs no synchronization after class loading.
     */
    private static Map<ArthasCmd, CmdModel> staticCmdModels = new HashMap<ArthasCmd, CmdModel>();

    /**
     * Per-command interceptor overrides. A command with no entry falls back to the default
     * interceptor in getCmdResultRender.
     */
    private static Map<ArthasCmd, ICmdResultIntercepter> cmdRenderMap = new HashMap<ArthasCmd, ICmdResultIntercepter>();

    static {

        //for short-time cmds
        staticCmdModels.put(ArthasCmd.thread, CmdModel.createRealtimeModel(ArthasCmd.thread, TextResult.class, CacheStrategy.REPLACE));
        staticCmdModels.put(ArthasCmd.sc, CmdModel.createRealtimeModel(ArthasCmd.sc, TextResult.class, CacheStrategy.REPLACE));
        staticCmdModels.put(ArthasCmd.jad, CmdModel.createRealtimeModel(ArthasCmd.jad, TextResult.class, CacheStrategy.REPLACE));
        // heapdump is the only short-running command here whose result type is HeapDumpResult,
        // which is the class its JSON decoder will produce.
        staticCmdModels.put(ArthasCmd.heapdump, CmdModel.createRealtimeModel(ArthasCmd.heapdump, HeapDumpResult.class, CacheStrategy.REPLACE));
        staticCmdModels.put(ArthasCmd.sysenv, CmdModel.createRealtimeModel(ArthasCmd.sysenv, KeyValueResult.class, CacheStrategy.REPLACE));
        staticCmdModels.put(ArthasCmd.sqltracelist, CmdModel.createRealtimeModel(ArthasCmd.sqltracelist, SqlTraceList.class, CacheStrategy.REPLACE));
        staticCmdModels.put(ArthasCmd.sysprop, CmdModel.createRealtimeModel(ArthasCmd.sysprop, KeyValueResult.class, CacheStrategy.REPLACE));
        staticCmdModels.put(ArthasCmd.jvm, CmdModel.createRealtimeModel(ArthasCmd.jvm, KeyValueResult.class, CacheStrategy.REPLACE));

        //for long-time cmds
        staticCmdModels.put(ArthasCmd.watch, CmdModel.createNonRealtimeModel(ArthasCmd.watch, false, TextResult.class, CacheStrategy.APPEND, true));
        staticCmdModels.put(ArthasCmd.stack, CmdModel.createNonRealtimeModel(ArthasCmd.stack, false, TextResult.class, CacheStrategy.APPEND, true));
        staticCmdModels.put(ArthasCmd.trace, CmdModel.createNonRealtimeModel(ArthasCmd.trace, false, TraceCmdResult.class, CacheStrategy.APPEND, true));
        // Unlike watch, stack and trace, which append their output, monitor replaces its cached
        // result on each update.
        staticCmdModels.put(ArthasCmd.monitor, CmdModel.createNonRealtimeModel(ArthasCmd.monitor, false, MonitorResult.class, CacheStrategy.REPLACE, true));
        staticCmdModels.put(ArthasCmd.dashboard, CmdModel.createNonRealtimeModel(ArthasCmd.dashboard, true, DashBoardResult.class, CacheStrategy.REPLACE, true));
        // vmtool sits in the long-running group but is registered through the realtime factory,
        // and its output is appended.
        staticCmdModels.put(ArthasCmd.vmtool, CmdModel.createRealtimeModel(ArthasCmd.vmtool, TextResult.class, CacheStrategy.APPEND));

        //for  global
        staticCmdModels.put(ArthasCmd.appendtrace, CmdModel.createGlobalRealtimeModel(ArthasCmd.appendtrace, EnhanceCmdResult.class, CacheStrategy.NOCACHE));
        staticCmdModels.put(ArthasCmd.appendwatch, CmdModel.createGlobalRealtimeModel(ArthasCmd.appendwatch, EnhanceCmdResult.class, CacheStrategy.NOCACHE));
        staticCmdModels.put(ArthasCmd.appendstack, CmdModel.createGlobalRealtimeModel(ArthasCmd.appendstack, EnhanceCmdResult.class, CacheStrategy.NOCACHE));
        staticCmdModels.put(ArthasCmd.stop, CmdModel.createGlobalRealtimeModel(ArthasCmd.stop, TextResult.class, CacheStrategy.NOCACHE));
        staticCmdModels.put(ArthasCmd.susppend, CmdModel.createGlobalRealtimeModel(ArthasCmd.susppend, TextResult.class, CacheStrategy.NOCACHE));

        // async_profiler_search is a realtime model whose output is appended rather than replaced.
        staticCmdModels.put(ArthasCmd.async_profiler_search, CmdModel.createRealtimeModel(ArthasCmd.async_profiler_search, TextResult.class, CacheStrategy.APPEND));
        // async_profiler and sqltrace are the only long-running models created with the last flag
        // false and with NOCACHE.
        staticCmdModels.put(ArthasCmd.async_profiler, CmdModel.createNonRealtimeModel(ArthasCmd.async_profiler, true, TextResult.class, CacheStrategy.NOCACHE, false));
        staticCmdModels.put(ArthasCmd.sqltrace, CmdModel.createNonRealtimeModel(ArthasCmd.sqltrace, true, TextResult.class, CacheStrategy.NOCACHE, false));
        // samplecpu is long-running, replaces its cached data, and decodes into CpuSampleResult.
        staticCmdModels.put(ArthasCmd.samplecpu, CmdModel.createNonRealtimeModel(ArthasCmd.samplecpu, true, CpuSampleResult.class, CacheStrategy.REPLACE, true));
        staticCmdModels.put(ArthasCmd.reset, CmdModel.createGlobalRealtimeModel(ArthasCmd.reset, TextResult.class, CacheStrategy.NOCACHE));
    }

    /**
     * Returns null for any command that has no entry in the static initializer. Its behaviour is
     * identical to selectStaticCmdModel.
     */
    public static CmdModel getCmdModel(ArthasCmd cmd) {
        return staticCmdModels.get(cmd);
    }

    public static ICmdResultIntercepter getCmdResultRender(ArthasCmd arthasCmd) {
        ICmdResultIntercepter cmdResultRender = cmdRenderMap.get(arthasCmd);
        // A new default interceptor is created on every call that misses the map, so callers must
        // not depend on getting the same instance back.
        if (null == cmdResultRender) {
            return new DefaultCmdResultIntercepter();
        }
        return cmdResultRender;
    }

    public static String getCmdExecuteUser(CmdModel cmdModel, String curentUser) {
        // Global models run under the shared GLOBAL_USER constant instead of the caller's user.
        if (cmdModel.isGlobal()) {
            return ProfilerConst.GLOBAL_USER;
        }
        return curentUser;
    }

    public static String rebuildRequestId(String realWebClientId, String executeUser) {
        // Only the wildcard client ID is made user-specific. For example, user "u1" gives
        // "Qing_Any_ClientID-u1", while any other client ID is returned unchanged.
        if ("Qing_Any_ClientID".equals(realWebClientId)) {
            return realWebClientId + "-" + executeUser;
        }
        return realWebClientId;
    }

    public static CmdModel selectStaticCmdModel(ArthasCmd arthasCmd) {
        return staticCmdModels.get(arthasCmd);
    }

    /**
     * The key joins request ID, source, command name and version with dashes. For example, r1, s1,
     * trace and version 2 give "r1-s1-trace-2", so a new version of the same command gets a
     * separate cache entry.
     */
    public static String getCacheKey(String source, ArthasRuntimeCmd cmd) {
        return cmd.getRequestId() + "-" + source + "-" + cmd.getName() + "-" + cmd.getVersion();
    }

    public static CmdExecuteResponse buildCmdErrorResponse(String errmsg, int errorCode, ArthasRuntimeCmd runtimeCmd) {
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.setResponse(errmsg);
        // Error responses always carry status 0, and errorCode holds the actual reason. The source
        // is the runtime command's server IP and the stamp is the current time in milliseconds.
        response.setStatus(0);
        response.setErrorCode(errorCode);
        response.setSource(runtimeCmd.getServerIp());
        response.setCmdName(runtimeCmd.getName());
        response.setRequestId(runtimeCmd.getRequestId());
        response.setStamp(System.currentTimeMillis());
        return response;
    }

    public static String buildEpochCmdCacheKey(String epoch) {
        // Example: epoch "7" gives "QingProfileEpoch_7".
        return "QingProfileEpoch_" + epoch;
    }

    public static String buildCmdTaskKey(ArthasRuntimeCmd cmd) {
        //!warning!  qing.profiler.epoch param may be null
        return "CmdTaskKey." + "_" + cmd.getRequestId() + "_" + cmd.getName() + "_epoch" + System.getProperty("qing.profiler.epoch");
    }

    /**
     * Builds the same key as the overload above when given the same request ID and command name,
     * so the two forms can be used interchangeably.
     */
    public static String buildCmdTaskKey(String requestId, String cmdName) {
        //!warning!  qing.profiler.epoch param may be null
        return "CmdTaskKey." + "_" + requestId + "_" + cmdName + "_epoch" + System.getProperty("qing.profiler.epoch");
    }

    /**
     * Differs from the task key only by the "Ended_" prefix, so a running task and its ended
     * marker never share a key.
     */
    public static String buildEndedCmdTaskKey(String requestId, String cmdName) {
        //!warning!  qing.profiler.epoch param may be null
        return "Ended_CmdTaskKey." + "_" + requestId + "_" + cmdName + "_epoch" + System.getProperty("qing.profiler.epoch");
    }

    /**
     * Each call builds a new parser whose CmdResult decoder produces instances of itemClass.
     * itemClass must therefore be a CmdResult type, or the cast in decode fails.
     */
    public static JsonUtil.CustomJsonParser cmdResponseJsonParser(Class itemClass) {
        JsonUtil.CustomJsonParser jsonParser = new JsonUtil.CustomJsonParser();
        jsonParser.addCustomDecoder(CmdResult.class, new CmdResponseCustomJsonDecode(itemClass));
        return jsonParser;
    }

    /**
     * Registers the list decoder below, which decodes into the same class as the single-response
     * decoder.
     */
    public static JsonUtil.CustomJsonParser cmdResultListJsonParser(Class itemClass) {
        JsonUtil.CustomJsonParser jsonParser = new JsonUtil.CustomJsonParser();
        jsonParser.addCustomDecoder(CmdResult.class, new CmdResultListDecoder(itemClass));
        return jsonParser;
    }

    /**
     * Decodes each JSON node declared as CmdResult into the concrete itemClass held by this
     * decoder.
     */
    private static class CmdResultListDecoder extends JsonUtil.AbstractJsonDecoder<CmdResult> {

        private Class itemClass;

        public CmdResultListDecoder(Class itemClass) {
            this.itemClass = itemClass;
        }

        @Override
        protected CmdResult decode(JsonUtil.AbstractJsonDecoder.Json json) {
            // Cast to CmdResult. This throws ClassCastException if itemClass produces something
            // that is not a CmdResult.
            return (CmdResult) fromJson(json, itemClass);
        }
    }

    /**
     * Decoder used by cmdResponseJsonParser. Its decoding is identical to CmdResultListDecoder.
     */
    private static class CmdResponseCustomJsonDecode extends JsonUtil.AbstractJsonDecoder<CmdResult> {

        private Class itemClass;

        public CmdResponseCustomJsonDecode(Class itemClass) {
            this.itemClass = itemClass;
        }

        @Override
        protected CmdResult decode(JsonUtil.AbstractJsonDecoder.Json json) {
            return (CmdResult) fromJson(json, itemClass);
        }
    }
}
