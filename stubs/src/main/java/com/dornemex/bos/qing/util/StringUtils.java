package com.dornemex.bos.qing.util;

/** Stand-in for the hosting platform: string checks. */
public class StringUtils {
    public static boolean isBlank(String s) {
        return null == s || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return null == s || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
