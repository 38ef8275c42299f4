package com.dornemex.bos.qing.filesystem.manager;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFile;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileUpdater;
import com.dornemex.bos.qing.filesystem.manager.api.IQingFileVisitor;
import com.dornemex.bos.qing.filesystem.manager.localimpl.LocalTempQingFile;
import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;

import java.util.UUID;

/** Stand-in for the hosting platform: hands out temp files, all kept on local disk. */
public class FileFactory {
    public static IQingFileVisitor newFileVisitor(QingTempFileType type, String fileName) {
        return new LocalTempQingFile(type, fileName);
    }

    public static IQingFileUpdater newFileUpdater(QingContext ctx, QingTempFileType type, String fileName) {
        return new LocalTempQingFile(type, fileName);
    }

    public static IQingFile newTempFile(QingTempFileType type) {
        return new LocalTempQingFile(type, UUID.randomUUID().toString());
    }
}
