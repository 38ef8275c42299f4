/*
 * Handles the local side of async-profiler start and stop requests and inherits its global
 * handling. A start that succeeded or was a duplicate adds the requesting user as a participant
 * and caches the command locally. A successful stop drops the command from the local cache and
 * from the global session, then moves the profiler's output file. The move copies the file into
 * the async-profiler temp-file area under a name prefixed by the response source. It registers
 * that name against the command version in a global cache and rewrites the response so the caller
 * sees the new name.
 */
package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.bos.qing.filesystem.manager.CopyWriteCall;
import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileUpdater;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.FileUtil;
import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.qingprofile.command.CmdAction;
import com.dornemex.qingprofile.command.LocalRunningCmdCacher;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.AsyncProfilerResultFiles;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.exception.ErrorCode;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.TextResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

public class AsyncProfilerCmdPostHandler extends NonRealtimeGlobalCmdPostHandler {

    @Override
    public void postHandleLocal(CmdRequest cmdRequest, CmdExecuteResponse response) {
        if (CmdAction.start == cmdRequest.getAction()) {
            //执行失败，就不添加到最新资源中
            if (response.getStatus() == 1 || response.getErrorCode() == ErrorCode.DUPLICATE_CMD) {
                cmdRequest.getRuntimeCmd().getParticipateUsers().add(cmdRequest.getRequestUser());
                LocalRunningCmdCacher.getInstance().cacheCmd(cmdRequest.getExecuteUserId(), cmdRequest.getRuntimeCmd());
            }
        } else if (CmdAction.stop == cmdRequest.getAction()) {
            if (response.getStatus() == 1 ) {
                //停止命令时，需要从本地缓存中移除，并且同步移除全局缓存
                LocalRunningCmdCacher.getInstance().removeCache(cmdRequest.getExecuteUserId(), cmdRequest.getRuntimeCmd());
                //移除全局缓存
                QingSessionUtil.getGlobalQingSessionImpl().remove(cmdRequest.getCmdTaskKey());
                LogUtil.info("QProfiler-> remove global nonrealtime runtimecmd data,mcacheKey:" + cmdRequest.getCmdTaskKey());

                //解析结果，并将文件移动至“qing-临时文件”目录下
                this.moveResultFile(cmdRequest.getRuntimeCmd(), response);
            }

        }

    }

    /**
     * 将async-profiler生成的结果文件复制到临时文件目录，登记到全局缓存，并把响应中的文件名替换为新文件名；
     * 源文件处理后删除。
     */
    private void moveResultFile(ArthasRuntimeCmd runtimeCmd, CmdExecuteResponse response) {
        try {
            // The attachment is treated as a TextResult whose text is a JSON object. A missing
            // attachment or a missing "file" entry ends handling with nothing moved. A cast or
            // decode failure is logged by the outer catch.
            TextResult attach = (TextResult) response.getAttach();
            if(null == attach){
                return;
            }
            //获取命令执行结果
            String content = attach.getResult();
            Map<String,String> result = JsonUtil.decodeFromString(content, Map.class);
            String resultFile = result.get("file");
            if(null == resultFile){
                return;
            }
            File profilerResultFile = FileUtil.newFile(resultFile);
            if(profilerResultFile.exists()){
                // The source's dots become underscores and prefix the file name. For example,
                // source "node.a" and file "out.html" give "node_a_out.html", which keeps copies
                // from different sources apart.
                String newCopyName = response.getSource().replace(".","_")+"_"+profilerResultFile.getName();
                IQingFileUpdater newFileUpdater = FileFactory.newFileUpdater(null, QingTempFileType.ASYNC_PROFILER,newCopyName);
                IQingFile tempDataFile = newFileUpdater.findFile(QingTempFileType.ASYNC_PROFILER,newCopyName);
                InputStream inputStream = null;
                try{
                    inputStream = new BufferedInputStream(new FileInputStream(profilerResultFile));
                    tempDataFile.write(new CopyWriteCall(inputStream,false),true);

                    // The global result-file registry is read, created if absent, extended with
                    // the new name under this command's version, and written back.
                    AsyncProfilerResultFiles cache = QingSessionUtil.getGlobalQingSessionImpl().getCache(AsyncProfilerResultFiles.CACHE_KEY, AsyncProfilerResultFiles.class);
                    if(null == cache){
                        cache = new AsyncProfilerResultFiles();
                    }
                    cache.addNewFile(runtimeCmd.getVersion(),newCopyName);
                    QingSessionUtil.getGlobalQingSessionImpl().setCache(cache);

                    // The response gets the new file name only after the copy and the registration
                    // have both succeeded.
                    refreshResultFileToResponse(attach,result,newCopyName);
                }catch(Exception e){
                    LogUtil.error("",e);
                    return ;
                }finally{
                    CloseUtil.close(inputStream);
                    // The profiler's original file is deleted once this block is entered,
                    // including when the copy or the registration failed.
                    boolean delete = profilerResultFile.delete();
                    if (LogUtil.isDebugEnabled()) {
                        LogUtil.debug("AsyncProfilerCmdPostHandler delete profilerResultFile : " + delete);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("QProfiler->handle async profiler result file error", e);
        }
    }

    private void refreshResultFileToResponse(TextResult tr, Map<String, String> result,String newFileName) {
        // The decoded map is changed in place and re-encoded into the same TextResult. Every other
        // key of the original JSON survives and only "file" changes.
        result.put("file", newFileName);
        String updatedResult = JsonUtil.encodeToString(result);
        tr.setResult(updatedResult);
    }
}
