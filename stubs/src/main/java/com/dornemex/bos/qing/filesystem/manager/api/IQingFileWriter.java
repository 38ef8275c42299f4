package com.dornemex.bos.qing.filesystem.manager.api;

import java.io.IOException;
import java.io.OutputStream;

/** Stand-in for the hosting platform: an open writer on a temp file. */
public interface IQingFileWriter {
    OutputStream getOutputStream() throws IOException;
}
