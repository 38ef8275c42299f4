package com.dornemex.bos.qing.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the hosting platform: date formatting. */
public class DateUtils {
    public static String getDate2Str(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
