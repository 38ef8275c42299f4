package com.dornemex.bos.qing.filesystem.manager.api;

import com.dornemex.bos.qing.filesystem.manager.CopyWriteCall;

import java.io.File;
import java.io.IOException;

/** Stand-in for the hosting platform: a temp file that can be written. */
public interface IQingFile {
    void write(CopyWriteCall call, boolean overwrite) throws IOException;

    IQingFileWriter createWriter() throws IOException;

    void createNewFile() throws IOException;

    File getLocalFileSystemFile();

    void delete();
}
