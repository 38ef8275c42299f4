/*
 * Optionally compresses a finished heap dump into a zip in the export temp-file area. When the
 * command line carries -z and the dump succeeded, the .hprof file is zipped as a single entry. The
 * response's dump result is then pointed at the zip's name, size and directory, and the original
 * dump is deleted. Nothing is written to the global session.
 */
package com.dornemex.qingprofile.command.posthandle;

import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileUpdater;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.util.CloseUtil;
import com.dornemex.bos.qing.util.FileUtil;
import com.dornemex.bos.qing.util.ZipUtil;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.HeapDumpResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HeapDumpPostHandler implements ICmdExecutePostHandler {

    /**
     * 判断是否对dump文件进行压缩处理
     *
     * @param cmdParamLine --这里参数特指-z
     */
    private boolean isNeedZip(String cmdParamLine) {
        // Tokens are split on single spaces and compared ignoring case, so "-Z" matches but "-zl"
        // or "x-z" does not. An empty line yields false.
        String[] params = cmdParamLine.split(" ");
        for (String paramValue : params) {
            if (paramValue.trim().equalsIgnoreCase("-z")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void postHandleLocal(CmdRequest cmdRequest, CmdExecuteResponse response) {
        String cmdParamLine = cmdRequest.getCmdParamsLine();
        if (this.isNeedZip(cmdParamLine)) {
            // Zipping runs only for status 1 with a dump result attached; any other response
            // leaves the dump as it is.
            if (response.getAttach() != null && response.getStatus() == 1) {
                HeapDumpResult dumpResult = (HeapDumpResult) response.getAttach();
                String dumpFileName = dumpResult.getFileSimpleName();
                // Every ".hprof" in the name is removed before ".zip" is appended, so
                // arthas-heapdump-X.hprof becomes arthas-heapdump-X.zip.
                String zipFileName = dumpFileName.replace(".hprof", "") + ".zip";
                IQingFileUpdater zipFileUpdater = FileFactory.newFileUpdater(null, QingTempFileType.EXPORT, zipFileName);
                File originalLocalDumpFile = FileUtil.newFile(dumpResult.getParentFilePath() + File.separator + dumpResult.getFileSimpleName());
                FileInputStream inputStream = null;
                BufferedInputStream bufferedInputStream = null;
                try {
                    inputStream = new FileInputStream(originalLocalDumpFile);
                    bufferedInputStream = new BufferedInputStream(inputStream);
                    // The entry inside the zip keeps the original .hprof name, so unzipping gives
                    // back the dump under its first name.
                    IQingFile zipQingFile = zipFileUpdater.findFile(QingTempFileType.EXPORT, zipFileName);
                    //原文件名，类似：arthas-heapdump-2021-01-11-155330.hprof
                    ZipUtil.zipSingleFile(dumpResult.getFileSimpleName(), bufferedInputStream, zipQingFile.createWriter().getOutputStream(), null, null);
                    File zipFile = zipFileUpdater.getLocalFileSystemFile();
                    //经过压缩操作后，zip文件的名称要发生变化，但文件路径仍然是temp目录
                    String simpleName = zipFile.getName();
                    // From here on the response describes the zip instead of the dump, so later
                    // steps see the zip's name, byte length and parent directory.
                    dumpResult.setFileSimpleName(simpleName);
                    dumpResult.setFileSize(zipFile.length());
                    dumpResult.setParentFilePath(zipFileUpdater.getLocalFileSystemFile().getParent());
                    // The original dump is removed only after the zip was written and the result
                    // updated. On an IOException it stays on disk and the error is rethrown
                    // unchecked.
                    FileUtil.deleteFile(originalLocalDumpFile);
                } catch (IOException e) {
                    throw new RuntimeException("create temp heap dump file failed", e);
                } finally {
                    CloseUtil.close(bufferedInputStream, inputStream);
                }
            }
        }
    }

    @Override
    public void postHandleGlobal(CmdRequest cmdRequest, CmdExecuteResponse response) {
        //heapdump命令无需把处理信息同步至global中

    }

}
