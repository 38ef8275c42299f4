package com.dornemex.bos.qing.util;

/** Stand-in for the hosting platform: the node's settings, read from system properties. */
public class SystemPropertyUtil {
    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static int getInt(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
