/*
 * Handles profiler requests on the server side. Each public method takes a map of request
 * parameters and returns bytes, almost always a success or error wrap serialized by
 * ResponseUtil.output. Start, shutdown, command submission and command results first check the
 * caller's login through the user manager from the registered strategy. Start, shutdown and
 * submission then go through publishEvent, which pushes an event onto the synchronous dispatcher
 * and blocks until it finishes. State shared between servers lives in the global Qing session: the
 * trace id counter, the heap dump request id set with its per-request JSON, the async-profiler
 * result cache and command task entries.
 */
package com.dornemex.qingprofile;

import com.dornemex.bos.qing.common.context.IQingContextable;
import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.manage.ClientManager;
import com.dornemex.bos.qing.common.i18n.Messages;
import com.dornemex.bos.qing.common.rpc.common.QRpcSystem;
import com.dornemex.bos.qing.common.rpc.common.QRpcSystemApp;
import com.dornemex.bos.qing.common.rpc.model.QRpcInvokerInfo;
import com.dornemex.bos.qing.common.session.IGlobalQingSession;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.common.strategy.CustomStrategyRegistrar;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQRpcQingFileReadHandler;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.filesystem.stream.QingInputStream;
import com.dornemex.bos.qing.response.ResponseErrorWrap;
import com.dornemex.bos.qing.response.ResponseSuccessWrap;
import com.dornemex.bos.qing.response.ResponseUtil;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.FileUtil;
import com.dornemex.bos.qing.util.IOUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.StringUtils;
import com.dornemex.qingprofile.command.CmdResultCacher;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.AsyncProfilerResultFiles;
import com.dornemex.qingprofile.command.model.CmdModel;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.command.model.ListCmdResult;
import com.dornemex.qingprofile.common.CmdHelper;
import com.dornemex.qingprofile.common.ProfilerState;
import com.dornemex.qingprofile.common.RequestSubmitPermission;
import com.dornemex.qingprofile.distribute.ProfilerFileReadHandlerImpl;
import com.dornemex.qingprofile.event.manager.ProfilerEventSyncDispather;
import com.dornemex.qingprofile.event.model.EventFuture;
import com.dornemex.qingprofile.event.model.ProfilerEvent;
import com.dornemex.qingprofile.event.model.ProfilerEventType;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.dornemex.qingprofile.exception.ProfilerException;
import com.dornemex.qingprofile.extimpl.AbstractProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.ICmdResultCache;
import com.dornemex.qingprofile.interfaces.IProfilerServerMgr;
import com.dornemex.qingprofile.interfaces.IProfilerUserMgr;
import com.dornemex.qingprofile.interfaces.IQingProfileStrategy;
import com.dornemex.qingprofile.model.LoginSucceedResponse;
import com.dornemex.qingprofile.model.ProfilerRuntimeStatus;
import com.dornemex.qingprofile.roleuser.domain.ProfilerUserDomain;
import com.dornemex.qingprofile.web.model.ClientIdInfo;
import com.dornemex.qingprofile.web.model.ClientIdInfoList;
import com.taobao.arthas.ext.cmdresult.HeapDumpResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 在服务端的入口类,qingprofile的请求都由这里来处理
 */
public class QingProfileService implements IQingContextable {
    /**
     * Message of every not-logged-in error response, always paired with ErrorCode.NOT_LOGIN.
     */
    private static final String NOT_LOGIN = "not login";//未登录的标识符
    /**
     * Set through setQingContext. It supplies the current user id and is attached to each
     * published event, so it must be set before any request method that reads it is called.
     */
    private QingContext qingContext;

    /**
     * ArthasServer启动的入口方法
     */
    public byte[] startProfiler(Map<String, String> params) {
        // Login is checked before anything is published, so an unauthenticated caller gets
        // NOT_LOGIN without touching the dispatcher.
        boolean logined = checkLogined();
        if (!logined) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.NOT_LOGIN, NOT_LOGIN));
        }
        try {

            //开始事件处理,本方法会阻塞至事件处理完成
            return publishEvent(ProfilerEventType.GLOBAL_START_PROFILER, params);
        } catch (InterruptedException e) {
            // An interrupt while waiting for the event to finish is reported as
            // START_PROFILE_ERROR with the exception message.
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.START_PROFILE_ERROR, e.getMessage()));
        }
    }

    public byte[] createGlobalTraceId(Map<String, String> params) {
        // The counter lives in the global session, so all callers draw ids from one shared
        // sequence. Each call adds 1 and returns the new value; a counter at 41 yields 42.
        long traceId = QingSessionUtil.getGlobalQingSessionImpl().incrBy("qing.profiler.global.traceId", 1);
        return ResponseUtil.output(new ResponseSuccessWrap(traceId));
    }

    /**
     * 发布事件并等待其处理完成
     */
    private byte[] publishEvent(ProfilerEventType eventType, Object eventData) throws InterruptedException {
        ProfilerEvent profilerEvent = new ProfilerEvent(eventType, eventData);
        profilerEvent.setQingContext(qingContext);
        // The dispatcher returns a future at once, and waitFinish then blocks this thread until
        // the handler completes. That is why every caller must handle InterruptedException.
        EventFuture future = ProfilerEventSyncDispather.getInstance().pushEvent(profilerEvent);
        future.waitFinish();//等待事件处理完成
        int errorCode = future.getErrorCode();
        // Error code 0 means success, and the handler's data is wrapped. Any other code becomes an
        // error response carrying the handler's own code and message.
        if (errorCode == 0) {
            return ResponseUtil.output(new ResponseSuccessWrap(future.getData()));
        } else {
            return ResponseUtil.output(new ResponseErrorWrap(errorCode, future.getErrMsg()));
        }
    }

    public byte[] getHelpContent(Map<String, String> params) {
        // cmdType picks a markdown file on the classpath under the cmdhelp folder; for example,
        // "trace" resolves to .../cmdhelp/trace.md.
        String cmdName = params.get("cmdType");
        ByteArrayOutputStream outputStream = null;
        InputStream cmdMd = AbstractProfilerServerMgr.class.getResourceAsStream("/com/dornemex/qing/arthas/cmdhelp/" + cmdName + ".md");
        try {
            // getResourceAsStream gives null for a missing resource, and that becomes
            // CMD_HELP_READ_ERROR instead of a read.
            if (null == cmdMd) {
                return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.CMD_HELP_READ_ERROR, "help info not found"));
            }
            outputStream = new ByteArrayOutputStream();
            IOUtil.copy(cmdMd, outputStream);
            // ByteArrayOutputStream.toString() decodes the copied bytes with the platform default
            // charset.
            return ResponseUtil.output(new ResponseSuccessWrap(outputStream.toString()));
        } catch (IOException e) {
            LogUtil.error("read help content error,cmdName:" + cmdName, e);
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.CMD_HELP_READ_ERROR, "read help content error,cmdName:" + cmdName));
        } finally {
            // Both streams are closed on every path, including the missing-resource return where
            // outputStream is still null.
            CloseUtil.close(outputStream, cmdMd);
        }
    }

    public byte[] getAllProfilerAddress(Map<String, String> params) {
        // Addresses come from the server manager of the registered IQingProfileStrategy. The same
        // lookup is repeated in login, searchServerState and getCmdResult.
        IProfilerServerMgr profilerServerMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getProfilerServerMgr();
        return ResponseUtil.output(new ResponseSuccessWrap(profilerServerMgr.getAllProfilerAddress(false)));
    }

    public byte[] checkLoginState(Map<String, String> params) {
        ProfilerUserDomain profilerUserDomain = new ProfilerUserDomain(qingContext);
        try {
            // A ProfilerException is only logged and is treated like a failed check, falling
            // through to the not-login path.
            if (profilerUserDomain.checkLoginState()) {
                return ResponseUtil.output(new ResponseSuccessWrap("login normal"));
            }
        } catch (ProfilerException e) {
            LogUtil.error("", e);
        }
        // After any failed check, the user's entry is dropped from ProfilerClientPool before
        // NOT_LOGIN is returned.
        ProfilerClientPool.remove(qingContext.getUserId());
        return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.NOT_LOGIN, NOT_LOGIN));
    }

    public byte[] isProfilerStarted(Map<String, String> params) {
        // Reports only the local ProfilerManager flag and needs no login.
        boolean started = ProfilerManager.isArthasStarted();
        return ResponseUtil.output(new ResponseSuccessWrap(started));
    }

    public byte[] shutDownProfiler(Map<String, String> params) {
        // Uses the same login gate as startProfiler. Publishing blocks until shutdown handling has
        // finished.
        boolean logined = checkLogined();
        if (!logined) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.NOT_LOGIN, NOT_LOGIN));
        }
        try {
            return publishEvent(ProfilerEventType.GLOBAL_SHUTDOWN_PROFILER, params);
        } catch (InterruptedException e) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.SHUTDOWN_PROFILE_ERROR, e.getMessage()));
        }
    }

    public byte[] logout(Map<String, String> params) {
        ProfilerUserDomain loginDomain = new ProfilerUserDomain(qingContext);
        // Records whether a submit permit was actually taken, so the finally block releases only a
        // permit this call holds.
        boolean required = false;
        try {
        	required = RequestSubmitPermission.getInstance().require();
        	// A refused permit is reported as the system shutting down, and logout is not
        	// attempted.
        	if(!required){
        		return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.CMD_SUBMIT_ERROR, "system is shutting down"));
        	}
            loginDomain.logout(true);
            return ResponseUtil.output(new ResponseSuccessWrap("logout succeed"));
        } catch (ProfilerException e) {
            LogUtil.error("", e);
            return ResponseUtil.output(new ResponseErrorWrap(e.getErrorCode(), e.getMessage()));
        }finally{
        	if(required){
        		RequestSubmitPermission.getInstance().release();
        	}
        }
    }

    public byte[] loginProfileServer(Map<String, String> params) {
        String account = params.get("account");
        String pwd = params.get("password");
        // Only the account name is logged.
        LogUtil.info("begin login profile server :" + account);
        ProfilerUserDomain profilerUserDomain = new ProfilerUserDomain(qingContext);
        try {
            // If login throws, nothing below runs, and any Throwable becomes a LOGIN_ERROR
            // response with the cause attached.
            profilerUserDomain.login(account, pwd);
            LoginSucceedResponse states = new LoginSucceedResponse();
            //获得可用的命令
            List<CmdModel> supportedCmds = profilerUserDomain.getSupportedCmdTypes();
            // Reports the command models available to this user, as returned by the user domain
            // after login.
            states.setSupportedCmds(supportedCmds);
            // The reported state reflects only whether the profiler is started locally.
            if (ProfilerManager.isArthasStarted()) {
                states.setState(ProfilerState.start);
            } else {
                states.setState(ProfilerState.stop);
            }
            IProfilerServerMgr profilerServerMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getProfilerServerMgr();
            // Adds the addresses of the profiler servers currently registered, using the same
            // lookup as getAllProfilerAddress.
            states.setCurrentRunningServers(profilerServerMgr.getAllProfilerAddress(false));
            return ResponseUtil.output(new ResponseSuccessWrap(states));
        } catch (Throwable e) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.LOGIN_ERROR, "login error", e));
        }

    }

    public byte[] checkAsyncProfilerResultExist(Map<String, String> params) {
        // Only the presence of the cached entry in the global session is checked; the result files
        // themselves are not inspected.
        AsyncProfilerResultFiles filesCache = QingSessionUtil.getGlobalQingSessionImpl().getCache(AsyncProfilerResultFiles.CACHE_KEY, AsyncProfilerResultFiles.class);
        if (null == filesCache) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.ASYNC_PROFILER_RESULT_NOT_FOUND, "async profiler result file not exist"));
        } else {
            return ResponseUtil.output(new ResponseSuccessWrap("file existed"));
        }
    }

    public byte[] downloadAsyncProfilerFile(Map<String, String> params) {
        String fileName = params.get("fileName");
        // A rejected name gets the same not-found error as a missing file, so a caller cannot tell
        // the two apart.
        if (null != fileName && !isSimpleFileName(fileName)) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.ASYNC_PROFILER_RESULT_NOT_FOUND, "file not exist"));
        }
        ByteArrayOutputStream target = null;
        try {
            // Resolves the name inside the ASYNC_PROFILER temp file area.
            IQingFileVisitor tmpDataFile = FileFactory.newFileVisitor(QingTempFileType.ASYNC_PROFILER, fileName);
            if (tmpDataFile.exists()) {
                target = new ByteArrayOutputStream(1024);
                QingInputStream inputStream = null;
                try {
                    inputStream = tmpDataFile.getInputStream();
                    IOUtil.copy(inputStream, target);
                } finally {
                    CloseUtil.close(inputStream);
                }
                // On success the raw file bytes are returned without a response wrap, unlike every
                // other path of this method.
                return target.toByteArray();
            } else {
                return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.ASYNC_PROFILER_RESULT_NOT_FOUND, "file not exist"));
            }
        } catch (Exception e) {
            // Any exception, including IO errors from the copy, is turned into a response by
            // ResponseUtil.
            return ResponseUtil.output(e);
        }
    }

    /**
     * Accepts a name only if it cannot leave its folder: it may hold no forward slash, backslash
     * or NUL, and may not be "." or "..". For example, "cpu.html" passes, while "../a" and "a\b"
     * fail. Callers check for null before calling.
     */
    private static boolean isSimpleFileName(String fileName) {
        if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0) {
            return false;
        }
        return !".".equals(fileName) && !"..".equals(fileName);
    }

    public byte[] loadAsyncProfilerResult(Map<String, String> params) {
        // Returns the cached entry as success. With nothing cached the success wrap holds null,
        // whereas checkAsyncProfilerResultExist reports an error in that case.
        AsyncProfilerResultFiles filesCache = QingSessionUtil.getGlobalQingSessionImpl().getCache(AsyncProfilerResultFiles.CACHE_KEY, AsyncProfilerResultFiles.class);
        return ResponseUtil.output(new ResponseSuccessWrap(filesCache));
    }

    public byte[] submitCmd(Map<String, String> params) {
        boolean logined = checkLogined();
        if (!logined) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.NOT_LOGIN, NOT_LOGIN));
        }
        try {
            // Binds the submitted parameters to the current user id before the event is published.
            CmdRequest cmdRequest = new CmdRequest(qingContext.getUserId(), params);
            return publishEvent(ProfilerEventType.GLOBAL_SUBMIT_CMD, cmdRequest);
        } catch (InterruptedException e) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.CMD_SUBMIT_ERROR, e.getMessage()));
        }
    }

    public byte[] searchServerState(Map<String, String> params) {
        IProfilerServerMgr profilerServerMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getProfilerServerMgr();
        List<String> allServers = profilerServerMgr.getAllProfilerAddress(false);
        // The capacity of 5 is only an initial size; the list grows to one status per server.
        List<ProfilerRuntimeStatus> runtimeStatuses = new ArrayList<ProfilerRuntimeStatus>(5);
        for (String ip : allServers) {
            // One status is fetched per address, in the order the manager lists them.
            runtimeStatuses.add(profilerServerMgr.getRuntimeStatus(ip));
        }
        return ResponseUtil.output(new ResponseSuccessWrap(runtimeStatuses));
    }

    public byte[] getAllHeapdumpResult(Map<String, String> params) {
        IGlobalQingSession globalQingSession = QingSessionUtil.getGlobalQingSessionImpl();
        // The set holds heap dump request ids, and each id's result JSON is stored under
        // "qing.profiler.heapdump-" plus the id.
        String[] heapdumpRequestIds = globalQingSession.getSetValues("qing.profiler.heapdump.cmd.requestIds");
        if (null != heapdumpRequestIds && heapdumpRequestIds.length != 0) {
            List<HeapDumpResult> allResultList = new ArrayList<HeapDumpResult>(3);
            for (String reqId : heapdumpRequestIds) {
                String key = "qing.profiler.heapdump-" + reqId;
                String jsonResult = globalQingSession.get(key);
                if (StringUtils.isEmpty(jsonResult)) {
                    // An id whose JSON is gone is removed from the set, so reading also prunes the
                    // index.
                    globalQingSession.removeSetValue("qing.profiler.heapdump.cmd.requestIds", reqId);
                } else {
                    HeapDumpResult result = JsonUtil.decodeFromString(jsonResult, HeapDumpResult.class);
                    allResultList.add(result);
                }
            }
            // Sorts ascending by stamp, oldest first. Comparing with > and < avoids the overflow
            // that subtracting two longs could cause.
            Collections.sort(allResultList, new Comparator<HeapDumpResult>() {
                @Override
                public int compare(HeapDumpResult o1, HeapDumpResult o2) {
                    long o1Stamp = o1.getStamp();
                    long o2Stamp = o2.getStamp();
                    if (o1Stamp > o2Stamp) {
                        return 1;
                    }
                    if (o1Stamp < o2Stamp) {
                        return -1;
                    }
                    return 0;
                }
            });
            return ResponseUtil.output(new ResponseSuccessWrap(allResultList));
        } else {
            // An empty or missing set yields success with null data, not an empty list.
            return ResponseUtil.output(new ResponseSuccessWrap(null));
        }
    }

    public byte[] deleteHeapDumpFile(Map<String, String> params) {
        // A missing requestId is rejected before any session entry is touched.
        String requestId = params.get("requestId");
        if (null == requestId) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.DELETE_HEAP_DUMP_FILE_FAILED, "parameter requestId can not be empty"));
        }
        //查找缓存结果
        QingSessionUtil.getGlobalQingSessionImpl().removeSetValue("qing.profiler.heapdump.cmd.requestIds", requestId);
        // The id has already been removed from the index set, so it disappears from listings even
        // if a later step returns early.
        String key = "qing.profiler.heapdump-" + requestId;
        String jsonValue = QingSessionUtil.getGlobalQingSessionImpl().get(key);
        if (StringUtils.isEmpty(jsonValue)) {//结果集为空了，认为删除成功
            return ResponseUtil.output(new ResponseSuccessWrap("delete succeed"));
        }
        // The cached JSON is removed before it is decoded, so the cache entry is gone whatever
        // happens to the file afterwards.
        QingSessionUtil.getGlobalQingSessionImpl().remove(key);
        HeapDumpResult dumpResult = JsonUtil.decodeFromString(jsonValue, HeapDumpResult.class);
        if (dumpResult.getStatus() == 0 || dumpResult.getStatus() == 2) {//这两种状态只删缓存，不删文件
            return ResponseUtil.output(new ResponseSuccessWrap("delete succeed"));
        }
        //删除fs。step1:获得文件完整路径,step2:确定文件存在
        String fileFullPath = dumpResult.getParentFilePath() + File.separator + dumpResult.getFileSimpleName();
        File file = FileUtil.newFile(fileFullPath);
        // A file that is already gone counts as deleted.
        if (!file.exists()) {
            return ResponseUtil.output(new ResponseSuccessWrap("delete file succeed"));
        }
        //step3:删除文件
        if (file.delete()) {
            return ResponseUtil.output(new ResponseSuccessWrap("delete file succeed"));
        }
        // Failure is reported only when File.delete returns false for a file that exists.
        return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.DELETE_HEAP_DUMP_FILE_FAILED, "delete file failed"));
    }

    private HeapDumpResult deleteDumpFileResultCache(String requestId) {
        String[] currentExistHeapDumpResults = QingSessionUtil.getGlobalQingSessionImpl().getSetValues("qing.profiler.heapdump-");
        if (null != currentExistHeapDumpResults) {
            for (String jsonValue : currentExistHeapDumpResults) {
                HeapDumpResult dumpResult = JsonUtil.decodeFromString(jsonValue, HeapDumpResult.class);
                if (requestId.equalsIgnoreCase(dumpResult.getRequestId())) {
                    QingSessionUtil.getGlobalQingSessionImpl().removeSetValue("qing.profiler.heapdump-", jsonValue);
                    return dumpResult;
                }
            }
        }
        return null;
    }


    public byte[] prepareFileReadHandler(Map<String, String> params) {
        String fileName = params.get("fileName");
        // Uses the same simple-name rule as downloadAsyncProfilerFile, with the same not-found
        // error.
        if (null != fileName && !isSimpleFileName(fileName)) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.ASYNC_PROFILER_RESULT_NOT_FOUND, "file not exist"));
        }
        // The qingTempFileType parameter is a sub-folder name that is mapped to its temp file
        // type.
        QingTempFileType fileType = QingTempFileType.getInstanceBySubFolder(params.get("qingTempFileType"));
        IQRpcQingFileReadHandler fileReadHandler = new ProfilerFileReadHandlerImpl(fileName, fileType);
        // A random UUID keys the registered invoker and becomes the last segment of the returned
        // address.
        String id = UUID.randomUUID().toString();
        QRpcInvokerInfo invokerInfo = new QRpcInvokerInfo(id, fileReadHandler, true);
        QRpcSystem rpcSystem = QRpcSystem.getSystem(QRpcSystemApp.Qing);
        rpcSystem.registerInvoker(invokerInfo);
        // Builds an address of the form host:port/id from the Qing RPC system's server address,
        // bind port and the invoker id.
        String url = rpcSystem.getServerIp() + ":" + rpcSystem.getServerBindPort() + "/" + id;
        // The address is returned as UTF-8 bytes directly, not through ResponseUtil.
        return url.getBytes(Charset.forName("utf-8"));
    }

    /**
     * 检查登录状态
     */
    private boolean checkLogined() {
        // A fresh user manager is obtained from the strategy on each call and asked about the
        // current context's user id.
        IProfilerUserMgr loginMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).newUserMgr();
        return loginMgr.checkLoginState(qingContext.getUserId());
    }

    public byte[] getAliveClientIds(Map<String, String> params) {
        Map<String, String> allAliveClients = ClientManager.getAllAliveClient(qingContext);
        ClientIdInfoList clientIdInfoList = new ClientIdInfoList();
        ClientIdInfo globalClientIdInfo = ClientIdInfo.getGlobalClientIdInfo();
        // The global client entry is always the first in the list, whatever clients are alive.
        clientIdInfoList.addClientIdInfo(globalClientIdInfo);
        for (Map.Entry<String, String> entry : allAliveClients.entrySet()) {
            ClientIdInfo clientIdInfo = new ClientIdInfo();
            clientIdInfo.setClientId(entry.getKey());
            String title = entry.getValue();
            clientIdInfo.setTitle(entry.getValue());
            // A live client is kept only if its title starts with one of five localized names
            // looked up for the current context: qingAnalysisView, dataModel, analysis, dashboard
            // or square. All other clients are dropped.
            if (title.startsWith(Messages.getMLS(qingContext, "qingAnalysisView", "轻分析视图", Messages.ProjectName.QING_PROFILE)) ||
                    title.startsWith(Messages.getMLS(qingContext, "dataModel", "数据准备", Messages.ProjectName.QING_PROFILE)) ||
                    title.startsWith(Messages.getMLS(qingContext, "analysis", "数据分析", Messages.ProjectName.QING_PROFILE)) ||
                    title.startsWith(Messages.getMLS(qingContext, "dashboard", "仪表板", Messages.ProjectName.QING_PROFILE)) ||
                    title.startsWith(Messages.getMLS(qingContext, "square", "数据斗方", Messages.ProjectName.QING_PROFILE))) {
                clientIdInfoList.addClientIdInfo(clientIdInfo);
            }
        }
        return ResponseUtil.output(new ResponseSuccessWrap(clientIdInfoList));
    }

    public byte[] getCmdResult(Map<String, String> params) {
        boolean logined = checkLogined();
        if (!logined) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.NOT_LOGIN, NOT_LOGIN));
        }
        IProfilerServerMgr serverMgr = CustomStrategyRegistrar.getStrategy(IQingProfileStrategy.class).getProfilerServerMgr();
        List<String> serverAddresses = serverMgr.getAllProfilerAddress(false);
        // With no registered server, PROFILE_SERVER_NOT_START is returned before the command is
        // parsed.
        if (serverAddresses.isEmpty()) {
            return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.PROFILE_SERVER_NOT_START, ""));
        }
        // cmdType must match the name of an ArthasCmd constant exactly.
        ArthasCmd cmd = ArthasCmd.valueOf(params.get("cmdType"));
        CmdModel cmdModel = CmdHelper.getCmdModel(cmd);
        String cmdExecuteUser = CmdHelper.getCmdExecuteUser(cmdModel, qingContext.getUserId());
        // The request id is rebuilt with the executing user, which CmdHelper derives from the
        // command model and the caller. As a result, the task key may differ from one built with
        // the raw requestId.
        String requestId = CmdHelper.rebuildRequestId(params.get("requestId"), cmdExecuteUser);
        // 从缓存中拿到执行的命令信息
        String cmdTaskKey = CmdHelper.buildCmdTaskKey(requestId, cmd.name());
        // The live task entry is tried first, and the ended-task entry only if it is absent.
        String cmdContent = QingSessionUtil.getGlobalQingSessionImpl().get(cmdTaskKey);
        if (null == cmdContent) {//查看cmd或者endedCmd
            String endedCmdTaskKey = CmdHelper.buildEndedCmdTaskKey(requestId, cmd.name());
            cmdContent = QingSessionUtil.getGlobalQingSessionImpl().get(endedCmdTaskKey);
            if (null == cmdContent) {
                return ResponseUtil.output(new ResponseErrorWrap(ErrorCode.CMD_END_FOR_CURRENTUSER, ""));
            }
            // The ended-task entry is removed once read. A second call with the same id, once no
            // live entry exists, therefore gets CMD_END_FOR_CURRENTUSER.
            QingSessionUtil.getGlobalQingSessionImpl().remove(endedCmdTaskKey);
        }
        ArthasRuntimeCmd runtimeCmd = JsonUtil.decodeFromString(cmdContent, ArthasRuntimeCmd.class);
        // The stored command is converted with toRealTargetCmd before it is used as the lookup key
        // for results.
        runtimeCmd = runtimeCmd.toRealTargetCmd();
        // 然后是分服务获取结果
        ICmdResultCache resultCache = CmdResultCacher.getInstance();
        ListCmdResult allServersResults = new ListCmdResult();
        // Each server's results are fetched from the result cache and merged into one list, in
        // address order.
        for (String server : serverAddresses) {
            ListCmdResult cmdResultList = resultCache.getCmdResult(server, runtimeCmd, true);
            allServersResults.mergeFrom(cmdResultList);
        }
        return ResponseUtil.output(new ResponseSuccessWrap(allServersResults));
    }


    @Override
    public void setQingContext(QingContext qingContext) {
        this.qingContext = qingContext;
    }


}
