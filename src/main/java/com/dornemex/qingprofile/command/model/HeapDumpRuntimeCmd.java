/*
 * Builds the telnet line that starts an Arthas heap dump for one request and decides where the
 * .hprof file is written. When the qing.tempfile.impl property names the local temp-file class,
 * the dump goes into the local temp directory. Otherwise it goes under the qing.arthas.output
 * directory, or gets no path argument at all if that property is empty. The file name carries the
 * current time.
 */
package com.dornemex.qingprofile.command.model;

import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.localimpl.LocalTempQingFile;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.util.StringUtils;
import com.dornemex.qingprofile.exception.CmdSubmitException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HeapDumpRuntimeCmd extends ArthasRuntimeCmd {
    public HeapDumpRuntimeCmd(ArthasCmd cmd) {
        super(cmd);
    }

    /**
     * 生成heapdump命令，本地磁盘存储时dump文件保存在临时文件目录中。
     */
    @Override
    public String toTelnetCmd() throws CmdSubmitException {
        String paramLine = this.getCmdParamsLine().toLowerCase();
        // The whole lowercased parameter line is searched as one string, so any parameter
        // containing "live" in any case turns on --live.
        boolean dumpLive = paramLine.contains("live");
        String fullPath = "";
        String localTempFileClassName = LocalTempQingFile.class.getName();
        if(localTempFileClassName.equals(System.getProperty("qing.tempfile.impl"))){
            //如果是本地磁盘存储，则需要保存到临时文件目录
            IQingFile dumpTempFile  = FileFactory.newTempFile(QingTempFileType.EXPORT);
            try{
                dumpTempFile.createNewFile();
                String tempDir = dumpTempFile.getLocalFileSystemFile().getParent();
                fullPath = "'" + tempDir + File.separator + this.createDumpFileName()+"'";
            }catch(Exception e){
                throw new RuntimeException(e);
            }finally {
                dumpTempFile.delete();
            }
        }else{
            String dumpFileName = this.createDumpFileName();
            String output = System.getProperty("qing.arthas.output");
            if(StringUtils.isNotEmpty(output)){
                fullPath = "'" + output + File.separator + dumpFileName+"'";
            }
        }

        String liveParam = dumpLive?" --live ":" ";
        return "QRequestId=" + this.getRequestId() + " " + this.getName() + liveParam + fullPath + " &\r\n";
    }

    //生成dump文件的名称：arthas-heapdump-2021-01-11-160157.hprof
    protected String createDumpFileName() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateTime = simpleDateFormat.format(new Date());
        // The pattern yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd-HHmmss: the space turns into a dash
        // and the colons are dropped, so the file name holds no colon.
        String fileName = dateTime.replace(" ", "-").replace(":", "");
        return "arthas-heapdump-" + fileName + ".hprof";
    }


}
