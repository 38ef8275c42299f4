package com.dornemex.bos.qing.util;

import java.io.Closeable;
import java.io.IOException;

/** Stand-in for the hosting platform: quiet, null-safe close. */
public class CloseUtil {
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (null != closeable) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    LogUtil.error("close failed", e);
                }
            }
        }
    }
}
