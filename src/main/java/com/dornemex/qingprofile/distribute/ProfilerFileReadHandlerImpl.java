/*
 * Serves a temporary file to an RPC reader in fixed-size chunks. The stream is opened lazily on
 * the first readNext and kept across calls; a chunk shorter than fetchSize marks the end, and the
 * stream is then closed.
 */
package com.dornemex.qingprofile.distribute;

import com.dornemex.bos.qing.filesystem.manager.FileFactory;
import com.dornemex.bos.qing.filesystem.manager.api.IQRpcQingFileReadHandler;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;
import com.dornemex.bos.qing.filesystem.stream.QingInputStream;
import com.dornemex.bos.qing.util.LogUtil;

import java.io.IOException;

public class ProfilerFileReadHandlerImpl implements IQRpcQingFileReadHandler {

    private String fileName;
    private QingTempFileType tempFileType;

    /**
     * Null before the first read and after the end or close, so a readNext after the end reopens
     * the file from its start.
     */
    private volatile QingInputStream inputStream;

    public ProfilerFileReadHandlerImpl(String fileName, QingTempFileType tempFileType) {
        this.fileName = fileName;
        this.tempFileType = tempFileType;
    }

    public byte[] readNext(int fetchSize) throws IOException {
        if(null == inputStream){
            IQingFileVisitor fileVisitor = FileFactory.newFileVisitor(tempFileType, fileName);
            inputStream = fileVisitor.getInputStream();
        }
        int c = -1;
        int index = 0;
        boolean hasNext = false;
        byte datas[] = new byte[fetchSize];
        while ((c = inputStream.read()) != -1) {
            datas[index] = (byte) c;
            index++;
            // A full buffer counts as more to come even if the file ends exactly there: a 10-byte
            // file read with fetchSize 10 gives 10 bytes, then an empty array on the next call,
            // which closes the stream.
            if(index == fetchSize){
                hasNext = true;
                break;
            }
        }
        if(!hasNext){
            //read finish,all read over
            close();
            //copy index
            byte finalDatas[] = new byte[index];
            System.arraycopy(datas,0,finalDatas,0,index);
            return finalDatas;
        }else{
            return datas;
        }
    }

    public void close() {
        if(null != inputStream){
            try {
                inputStream.close();
            } catch (IOException e) {
                LogUtil.error("close inputstream failed", e);
            }
            // Cleared even when close fails, so the next readNext opens a new stream.
            inputStream = null;
        }
    }
}
