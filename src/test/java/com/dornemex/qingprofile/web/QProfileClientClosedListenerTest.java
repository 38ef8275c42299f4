/*
 * Logs one user in from two browser tabs and closes the tabs through the platform listener
 * manager. After the first close, the global session keeps only the remaining tab id. Closing the
 * last tab does not end the login while the user's login key is present. Once that key is removed,
 * checkLoginState turns to failure with error code 5001003.
 */
package com.dornemex.qingprofile.web;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.session.QingSessionUtil;
import com.dornemex.qingprofile.QingProfileService;
import com.dornemex.qingprofile.TestServers;
import com.dornemex.qingprofile.common.ProfilerGroupHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static com.dornemex.qingprofile.TestServers.call;
import static com.dornemex.qingprofile.TestServers.login;
import static com.dornemex.qingprofile.TestServers.params;
import static com.dornemex.qingprofile.TestServers.service;
import static org.junit.jupiter.api.Assertions.assertEquals;

class QProfileClientClosedListenerTest {

    @BeforeAll
    static void startNode() throws Exception {
        TestServers.startNode();
    }

    @Test
    void closingTheLastTabLogsOutOnceTheLoginHasLapsed() throws Exception {
        QingProfileService service = service("tab-user");
        for (String tab : new String[]{"tab-1", "tab-2"}) {
            // Each login runs under the request context of its own tab, so the service records
            // that tab's client id.
            ServerRequestInvokeContext.set(new ServerRequestInvokeContext(tab, Collections.emptyList()));
            login(service, "dev", "devpwd");
        }
        QingContext context = new QingContext("tab-user");
        ClientStateListenerMgr.getInstance().fireClientClosed(context, "tab-1");
        // The global session holds the user's remaining tab ids as a JSON array under
        // "QProfiler.ClientId." plus the user id.
        assertEquals("[\"tab-2\"]", QingSessionUtil.getGlobalQingSessionImpl().get("QProfiler.ClientId.tab-user"));
        ClientStateListenerMgr.getInstance().fireClientClosed(context, "tab-2");
        assertEquals("login normal", call(service.checkLoginState(params())).get("data").getAsString());
        // Removing the user's login key from the global session makes the login lapse.
        QingSessionUtil.getGlobalQingSessionImpl().remove(ProfilerGroupHelper.getUserIdLoginKey() + "tab-user");
        // Polls up to 100 times at 100 ms, about 10 seconds, while checkLoginState still reports
        // success.
        for (int i = 0; i < 100 && call(service.checkLoginState(params())).get("success").getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertEquals(5001003, call(service.checkLoginState(params())).get("errorCode").getAsInt());
    }
}
