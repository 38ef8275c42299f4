package com.dornemex.bos.qing.filesystem.manager.api;

import com.dornemex.bos.qing.filesystem.stream.QingInputStream;

import java.io.IOException;

/** Stand-in for the hosting platform: a temp file that can be read. */
public interface IQingFileVisitor {
    boolean exists();

    QingInputStream getInputStream() throws IOException;
}
