package com.dornemex.bos.qing.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the hosting platform: the platform log, on java.util.logging. */
public class LogUtil {
    private static final Logger LOGGER = Logger.getLogger("qingprofile");

    public static void info(String msg) {
        LOGGER.info(msg);
    }

    public static void warn(String msg) {
        LOGGER.warning(msg);
    }

    public static void debug(String msg) {
        LOGGER.fine(msg);
    }

    public static void error(String msg, Throwable t) {
        LOGGER.log(Level.SEVERE, msg, t);
    }

    public static boolean isDebugEnabled() {
        return LOGGER.isLoggable(Level.FINE);
    }
}
