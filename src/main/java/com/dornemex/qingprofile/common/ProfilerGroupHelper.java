/*
 * Prefixes cache keys with a cluster and application group name, so that different deployments
 * keep their keys apart.
 */
package com.dornemex.qingprofile.common;

//cluster环境来区分
public class ProfilerGroupHelper {

    private static String groupName;

    static {
        // Computed once when the class loads. Unset properties turn into the text "null", giving
        // for example "null-null".
        groupName = System.getProperty("clusterName") + "-" + System.getProperty("appName");
    }

    public static String getCacheKeyWithGroup(String key) {
        return groupName + "-" + key;
    }

    public static String getLoginUserIdSetKey() {
        return ProfilerGroupHelper.getCacheKeyWithGroup(ProfilerConst.ALL_PROFILER_LOGINED_USER_IDS);
    }

    public static String getUserIdLoginKey() {
        return ProfilerGroupHelper.getCacheKeyWithGroup(ProfilerConst.USER_LOGIN_KEY_PREFIX);
    }

}
