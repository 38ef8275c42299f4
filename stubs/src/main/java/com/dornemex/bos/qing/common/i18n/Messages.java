package com.dornemex.bos.qing.common.i18n;

import com.dornemex.bos.qing.common.context.QingContext;

/** Stand-in for the hosting platform: multi-language strings; with no language packs it answers the default text. */
public class Messages {
    public enum ProjectName {
        QING_PROFILE
    }

    public static String getMLS(QingContext ctx, String key, String defaultText, ProjectName project) {
        return defaultText;
    }
}
