/*
 * Lazily loads the profiler accounts into a static name-to-user map that getUser serves. Two
 * system properties supply them, each a JSON object with user and pwd keys: one gives a developer
 * account and the other an admin account.
 */
package com.dornemex.qingprofile.roleuser;

import com.dornemex.bos.qing.util.JsonUtil;
import com.dornemex.bos.qing.util.LogUtil;
import com.dornemex.bos.qing.util.SystemPropertyUtil;
import com.dornemex.qingprofile.roleuser.model.AdminRole;
import com.dornemex.qingprofile.roleuser.model.DevelopRole;
import com.dornemex.qingprofile.roleuser.model.ProfilerUser;

import java.util.HashMap;
import java.util.Map;

public class UserPool {
    private static Map<String, ProfilerUser> userMap;

    private static void init() {
        // The map is built only on the first call, so later changes to the properties are not read
        // again.
        if (null == userMap) {
            try {
                userMap = new HashMap<>();
                String devUserAccountJson = SystemPropertyUtil.getString("qing.profiler.account.devuser");
                if (null != devUserAccountJson && !devUserAccountJson.isEmpty()) {
                    Map<String, Object> devUserAccount = JsonUtil.decodeFromString(devUserAccountJson, Map.class);
                    ProfilerUser devUser = new ProfilerUser(String.valueOf(devUserAccount.get("user")), String.valueOf(devUserAccount.get("pwd")), new DevelopRole());
                    userMap.put(devUser.getName(), devUser);
                }

                String adminUserAccountJson = SystemPropertyUtil.getString("qing.profiler.account.adminuser");
                if (null != adminUserAccountJson && !adminUserAccountJson.isEmpty()) {
                    Map<String, String> adminUserAccount = JsonUtil.decodeFromString(adminUserAccountJson, Map.class);
                    ProfilerUser adminUser = new ProfilerUser(adminUserAccount.get("user"), adminUserAccount.get("pwd"), new AdminRole());
                    // The admin entry is put after the developer one, so if both user values are
                    // ops, the map keeps the admin user under ops.
                    userMap.put(adminUser.getName(), adminUser);
                }
            } catch (Exception e) {
                // A failure is only logged, and the map keeps whatever was added before it,
                // possibly nothing.
                LogUtil.error("load profiler  user account failed", e);
            }
        }
    }

    public static ProfilerUser getUser(String userName) {
        init();
        if (null == userMap) {
            return null;
        }
        return userMap.get(userName);
    }
}
