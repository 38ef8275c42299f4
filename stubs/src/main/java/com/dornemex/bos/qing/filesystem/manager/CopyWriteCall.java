package com.dornemex.bos.qing.filesystem.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the hosting platform: writes a file's content by copying a source stream. */
public class CopyWriteCall {
    private final InputStream source;
    private final boolean closeSource;

    public CopyWriteCall(InputStream source, boolean closeSource) {
        this.source = source;
        this.closeSource = closeSource;
    }

    public void writeTo(OutputStream out) throws IOException {
        source.transferTo(out);
        if (closeSource) {
            source.close();
        }
    }
}
