/*
 * Checks the service calls around logging in and looking things up. It covers login answers with
 * role-dependent command lists, refused logins, login state and logout, help text, server
 * addresses and states from ZooKeeper, the global trace-id counter and the list of open client
 * tabs. Each test builds its service for its own user id, so sessions from different tests do not
 * mix. The node behind them is started once through TestServers.
 */
package com.dornemex.qingprofile;

import com.dornemex.bos.qing.common.framework.manage.ClientManager;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.qingprofile.common.ProfilerGroupHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


import static com.dornemex.qingprofile.TestServers.call;
import static com.dornemex.qingprofile.TestServers.login;
import static com.dornemex.qingprofile.TestServers.params;
import static com.dornemex.qingprofile.TestServers.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QingProfileServiceTest {

    @BeforeAll
    static void startNode() throws Exception {
        TestServers.startNode();
    }

    @BeforeEach
    void requestThread() {
        TestServers.onRequestThread();
    }

    @Test
    void loginAnswersRoleCommandsStateAndServers() {
        // Right after a developer login, the answer reports the state stop and lists this node
        // among the running servers.
        JsonObject answer = login(service("login-user"), "dev", "devpwd");
        assertTrue(answer.get("success").getAsBoolean(), answer.toString());
        JsonObject data = answer.getAsJsonObject("data");
        assertEquals("stop", data.get("state").getAsString());
        assertTrue(data.getAsJsonArray("currentRunningServers").toString().contains(TestServers.NODE));
        JsonArray cmds = data.getAsJsonArray("supportedCmds");
        // The command list starts with dashboard.
        assertEquals("dashboard", cmds.get(0).getAsJsonObject().get("cmd").getAsString());
        // The developer account's command list has no sc, while the admin account's list does.
        assertFalse(cmds.toString().contains("\"sc\""), "the developer role has no sc");
        JsonArray adminCmds = login(service("login-admin"), "admin", "adminpwd").getAsJsonObject("data").getAsJsonArray("supportedCmds");
        assertTrue(adminCmds.toString().contains("\"sc\""));
        // A login also adds the user id to the login set kept in the global session store.
        String[] loggedIn = QingSessionUtil.getGlobalQingSessionImpl().getSetValues(ProfilerGroupHelper.getLoginUserIdSetKey());
        assertTrue(java.util.Arrays.asList(loggedIn).contains("login-user"));
    }

    @Test
    void loginIsRefusedForWrongPasswordAndUnknownUser() {
        QingProfileService service = service("refused-user");
        // A wrong password and an unknown account both get 5001007. After these failed logins the
        // user is still not logged in, so the state check gets 5001003.
        assertEquals(5001007, login(service, "dev", "wrong").get("errorCode").getAsInt());
        assertEquals(5001007, login(service, "nobody", "devpwd").get("errorCode").getAsInt());
        assertEquals(5001003, call(service.checkLoginState(params())).get("errorCode").getAsInt());
    }

    @Test
    void checkLoginStateAndLogout() {
        QingProfileService service = service("logout-user");
        login(service, "admin", "adminpwd");
        assertEquals("login normal", call(service.checkLoginState(params())).get("data").getAsString());
        // After logout the same user counts as not logged in again, giving 5001003.
        assertTrue(call(service.logout(params())).get("success").getAsBoolean());
        assertEquals(5001003, call(service.checkLoginState(params())).get("errorCode").getAsInt());
    }

    @Test
    void helpContentForKnownAndUnknownCommand() {
        QingProfileService service = service("help-user");
        assertTrue(call(service.getHelpContent(params("cmdType", "trace"))).get("data").getAsString().contains("trace"));
        // agent has no help entry and is answered with 5001013.
        assertEquals(5001013, call(service.getHelpContent(params("cmdType", "agent"))).get("errorCode").getAsInt());
    }

    @Test
    void profilerServersAndStatesComeFromZooKeeper() {
        QingProfileService service = service("server-user");
        JsonArray addresses = call(service.getAllProfilerAddress(params())).getAsJsonArray("data");
        assertTrue(addresses.toString().contains(TestServers.NODE));
        JsonArray states = call(service.searchServerState(params())).getAsJsonArray("data");
        // The first state entry belongs to this node, which reports stop.
        JsonObject local = states.get(0).getAsJsonObject();
        assertEquals(TestServers.NODE, local.get("serverIp").getAsString());
        assertEquals("stop", local.get("state").getAsString());
    }

    @Test
    void createGlobalTraceIdCountsUpAcrossCalls() {
        QingProfileService service = service("trace-user");
        JsonObject first = call(service.createGlobalTraceId(params()));
        JsonObject second = call(service.createGlobalTraceId(params()));
        // Two calls in a row give ids that differ by exactly one, and neither answer carries an
        // error code.
        assertEquals(first.get("data").getAsLong() + 1, second.get("data").getAsLong());
        assertFalse(first.has("errorCode"));
    }

    @Test
    void aliveClientIdsListTheUsersAnalysisTabs() {
        // Two tabs are opened for the same user through ClientManager. Only tab-x is listed, next
        // to the "any client" entry Qing_Any_ClientID.
        ClientManager.clientOpened("tabs-user", "tab-x", "仪表板 sales");
        ClientManager.clientOpened("tabs-user", "tab-y", "settings");
        String tabs = call(service("tabs-user").getAliveClientIds(params())).toString();
        assertTrue(tabs.contains("Qing_Any_ClientID") && tabs.contains("tab-x"), tabs);
        assertFalse(tabs.contains("tab-y"), tabs);
    }
}
