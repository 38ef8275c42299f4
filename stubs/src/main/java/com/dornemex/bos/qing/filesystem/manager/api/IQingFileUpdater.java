package com.dornemex.bos.qing.filesystem.manager.api;

import com.dornemex.bos.qing.filesystem.manager.model.QingTempFileType;

import java.io.File;

/** Stand-in for the hosting platform: a temp file about to be (re)written. */
public interface IQingFileUpdater {
    IQingFile findFile(QingTempFileType type, String fileName);

    File getLocalFileSystemFile();
}
