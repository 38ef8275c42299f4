package com.dornemex.bos.qing.filesystem.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

/** Stand-in for the hosting platform: the stream a temp file is read through. */
public class QingInputStream extends FilterInputStream {
    public QingInputStream(InputStream in) {
        super(in);
    }
}
