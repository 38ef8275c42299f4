package com.dornemex.bos.qing.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the hosting platform: stream helpers. */
public class IOUtil {
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
