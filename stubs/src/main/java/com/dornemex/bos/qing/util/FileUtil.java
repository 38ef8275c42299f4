package com.dornemex.bos.qing.util;

import java.io.File;

/** Stand-in for the hosting platform: local file helpers. */
public class FileUtil {
    public static File newFile(String path) {
        return new File(path);
    }

    public static void deleteFile(File file) {
        if (null != file && !file.delete() && file.exists()) {
            LogUtil.warn("can not delete " + file);
        }
    }
}
