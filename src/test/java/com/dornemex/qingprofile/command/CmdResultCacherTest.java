/*
 * Checks two behaviours through the shared cacher singleton and CmdRequest. Results cached for a
 * watch command pile up: a read with true hands them out and removes them, and a read with false
 * returns them and leaves them in place. For a thread command, a later result replaces the earlier
 * one. CmdRequest turns the shared client request id into one per user, or into a fixed global one
 * for dashboard. TestServers starts the node before any test here runs.
 */
package com.dornemex.qingprofile.command;

import com.dornemex.qingprofile.TestServers;
import com.dornemex.qingprofile.command.model.ArthasCmd;
import com.dornemex.qingprofile.command.model.ArthasRuntimeCmd;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.command.model.ListCmdResult;
import com.taobao.arthas.ext.cmdresult.CmdResult;
import com.taobao.arthas.ext.cmdresult.TextResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The rules the command jobs rest on: result caching and request ids. */
class CmdResultCacherTest {
    /**
     * A process-wide singleton, so cached entries outlive a single test; each case here uses its
     * own request id.
     */
    private final CmdResultCacher cacher = CmdResultCacher.getInstance();

    @BeforeAll
    static void startNode() throws Exception {
        TestServers.startNode();
    }

    /**
     * Builds a fresh runtime command of the given type under the given request id, with a version
     * taken from System.nanoTime().
     */
    private static ArthasRuntimeCmd runtimeCmd(ArthasCmd cmd, String requestId) {
        ArthasRuntimeCmd runtimeCmd = cmd.newArthasCmd();
        runtimeCmd.setRequestId(requestId);
        runtimeCmd.setVersion(System.nanoTime());
        return runtimeCmd;
    }

    /**
     * Every result claims the source "node-a", the same node name the reads below ask for; the
     * stamp and text tell the results apart.
     */
    private static CmdResult result(long stamp, String text) {
        TextResult result = new TextResult();
        result.setSource("node-a");
        result.setStamp(stamp);
        result.setResult(text);
        return result;
    }

    @Test
    void appendedResultsAreHandedOutOnceAndReplacedOnesKeepTheLatest() {
        ArthasRuntimeCmd watch = runtimeCmd(ArthasCmd.watch, "cache-append");
        cacher.cacheResult(result(0, "first"), watch);
        cacher.cacheResult(result(1, "second"), watch);
        // Both appended results come back in the first read with true, and a second read with true
        // finds none, so a consuming read empties the list.
        assertEquals(2, cacher.getCmdResult("node-a", watch, true).getCmdResults().size());
        assertEquals(0, cacher.getCmdResult("node-a", watch, true).getCmdResults().size());
        cacher.cacheResult(result(2, "third"), watch);
        // A read with false returns the third result without removing it, which is why the
        // consuming read that follows still gets one.
        ListCmdResult fresh = cacher.getCmdResult("node-a", watch, false);
        assertEquals(1, fresh.getCmdResults().size());
        assertEquals(1, cacher.getCmdResult("node-a", watch, true).getCmdResults().size());

        // For thread the second cached result replaces the first, so only one result remains, with
        // the text "new".
        ArthasRuntimeCmd thread = runtimeCmd(ArthasCmd.thread, "cache-replace");
        cacher.cacheResult(result(0, "old"), thread);
        cacher.cacheResult(result(1, "new"), thread);
        ListCmdResult latest = cacher.getCmdResult("node-a", thread, true);
        assertEquals(1, latest.getCmdResults().size());
        assertEquals("new", ((TextResult) latest.getCmdResults().get(0)).getResult());
    }

    @Test
    void anyClientRequestIdIsMadePerExecuteUser() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "start");
        params.put("cmdType", "trace");
        params.put("requestId", "Qing_Any_ClientID");
        params.put("cmdParams", "trace a.B c");
        CmdRequest trace = new CmdRequest("u1", params);
        // For a trace command the shared id "Qing_Any_ClientID" gets the execute user appended:
        // "u1" gives "Qing_Any_ClientID-u1".
        assertEquals("Qing_Any_ClientID-u1", trace.getRequestId());
        // The command name is cut from the front of cmdParams, and the leading space is kept:
        // "trace a.B c" becomes " a.B c".
        assertEquals(" a.B c", trace.getCmdParamsLine());
        params.put("cmdType", "dashboard");
        // For dashboard the suffix is "-GLOBAL-PROFILER-USER" rather than the user id.
        assertEquals("Qing_Any_ClientID-GLOBAL-PROFILER-USER", new CmdRequest("u1", params).getRequestId());
        params.put("requestId", "tab-1");
        // Any other request id passes through unchanged.
        assertEquals("tab-1", new CmdRequest("u1", params).getRequestId());
    }
}
