package com.dornemex.bos.qing.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the hosting platform: renders a stack trace as text. */
public class StackTraceUtil {
    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
