/*
 * Exercises the command jobs end to end on this node. A static block starts a daemon thread that
 * keeps calling spin(), so trace, watch, stack and sampling commands always have a live target.
 * Before any test, the setup starts the node, logs in as admin and starts the profiler once. Each
 * test submits start and stop actions through submit(), which fills in the action, command type,
 * command line and a default requestId. The test then checks the JSON answer, polls for results,
 * or inspects shared caches and files. State is shared across tests, so the test that shuts the
 * server down starts it again before it ends.
 */
package com.dornemex.qingprofile;

import com.dornemex.qingprofile.common.ProfilerState;
import com.dornemex.qingprofile.common.RequestSubmitPermission;
import com.taobao.arthas.ext.control.CmdProcessControlCache;
import com.google.gson.JsonArray;
import com.dornemex.qingprofile.distribute.zk.QProfilerZkMgr;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dornemex.bos.qing.common.spi.IQProfilerSupporter;
import com.dornemex.qingprofile.command.impl.sqltrace.SqlTraceMonitor;
import com.dornemex.qingprofile.command.model.CmdRequest;
import com.dornemex.qingprofile.command.posthandle.HeapDumpPostHandler;
import com.taobao.arthas.ext.cmdresult.CmdExecuteResponse;
import com.taobao.arthas.ext.cmdresult.HeapDumpResult;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ServiceLoader;
import java.net.Socket;
import java.util.zip.ZipFile;

import static com.dornemex.qingprofile.TestServers.call;
import static com.dornemex.qingprofile.TestServers.login;
import static com.dornemex.qingprofile.TestServers.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs that run commands on the profiler server, through QingProfileService and the real jars. */
class ProfilerJobsTest {
    static QingProfileService service;
    /**
     * The trace target written the way the commands take it: class name, a space, then method
     * name.
     */
    private static final String SPIN = "com.dornemex.qingprofile.ProfilerJobsTest spin";
    /**
     * Declared volatile so that the spinner thread sees the write made in shutDown and leaves its
     * loop.
     */
    private static volatile boolean spinning = true;

    /** The method the sampling commands look for: busy for a while, called over and over by one thread. */
    static void spin() {
        // Busy-waits about 30 ms, so every call lasts long enough for tracing and sampling to
        // catch it.
        long end = System.currentTimeMillis() + 30;
        while (System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
    }

    static {
        // The spinner starts when the class loads, before any test runs. It calls spin about every
        // 20 ms, and as a daemon thread it does not keep the JVM alive.
        Thread spinner = new Thread(() -> {
            while (spinning) {
                spin();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread.
                    return;
                }
            }
        }, "spinner");
        spinner.setDaemon(true);
        spinner.start();
    }

    @BeforeAll
    static void loginAndStart() throws Exception {
        TestServers.startNode();
        TestServers.onRequestThread();
        service = TestServers.service("jobs-user");
        login(service, "admin", "adminpwd");
        assertTrue(call(service.startProfiler(params())).get("success").getAsBoolean());
    }

    @AfterAll
    static void shutDown() {
        TestServers.onRequestThread();
        // The shutdown answer is not checked here; after it the spinner flag is cleared so that
        // thread ends.
        call(service.shutDownProfiler(params()));
        spinning = false;
    }

    /**
     * Polls getCmdResult up to 100 times, 50 ms apart, which is about 5 s. It returns the first
     * non-empty cmdResults array. If none arrives, it returns an empty array and leaves the
     * caller's assert to fail.
     */
    static JsonArray pollResults(String cmdType, String requestId) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            JsonObject answer = call(service.getCmdResult(params("cmdType", cmdType, "requestId", requestId)));
            JsonArray results = answer.getAsJsonObject("data").getAsJsonArray("cmdResults");
            if (results.size() > 0) {
                return results;
            }
            Thread.sleep(50);
        }
        return new JsonArray();
    }

    @BeforeEach
    void requestThread() {
        TestServers.onRequestThread();
    }

    /**
     * A shortcut that uses this class's logged-in service. ClusterTest calls the overload below
     * with its own service instead.
     */
    static JsonObject submit(String action, String cmdType, String cmdParams, String... more) {
        return submit(service, action, cmdType, cmdParams, more);
    }

    /**
     * The extra arguments are read as key/value pairs. Action, cmdType and cmdParams overwrite any
     * matching keys among them. requestId is filled with CLIENT_ID only when no requestId was
     * given, so submit("stop", "trace", "trace", "requestId", "client-7") keeps client-7.
     */
    static JsonObject submit(QingProfileService service, String action, String cmdType, String cmdParams, String... more) {
        java.util.Map<String, String> p = params(more);
        p.put("action", action);
        p.put("cmdType", cmdType);
        p.put("cmdParams", cmdParams);
        p.putIfAbsent("requestId", TestServers.CLIENT_ID);
        return call(service.submitCmd(p));
    }

    @Test
    void startProfilerTwiceKeepsOneRunningServer() {
        // A second start while the profiler is already running still succeeds and still lists this
        // node. The node's ZooKeeper state stays start.
        JsonObject again = call(service.startProfiler(params()));
        assertTrue(again.get("success").getAsBoolean(), again.toString());
        assertTrue(again.getAsJsonArray("data").toString().contains(TestServers.NODE));
        assertTrue(call(service.isProfilerStarted(params())).get("data").getAsBoolean());
        assertEquals(ProfilerState.start, QProfilerZkMgr.getIntance().getProfilerState(TestServers.NODE));
    }

    @Test
    void oneShotCommandsAnswerFromThisJvm() {
        // Each row holds a command type, its command line, and text that the answer's attach must
        // contain.
        String[][] cmds = {{"thread", "thread", "main"}, {"sysprop", "sysprop java.version", System.getProperty("java.version")},
                {"sysenv", "sysenv", "PATH"}, {"jvm", "jvm", "threads.count"},
                {"sc", "sc com.dornemex.qingprofile.Qing*", "com.dornemex.qingprofile.QingProfileService"},
                {"jad", "jad com.dornemex.qingprofile.QingProfileService", "submitCmd"}};
        for (String[] cmd : cmds) {
            // serverIp picks the node that runs these commands. The last assert shows that an
            // empty serverIp is refused with 5001010.
            JsonObject answer = submit("start", cmd[0], cmd[1], "serverIp", TestServers.NODE);
            assertEquals(1, answer.getAsJsonObject("data").get("status").getAsInt(), answer.toString());
            assertTrue(answer.getAsJsonObject("data").get("attach").toString().contains(cmd[2]), cmd[0]);
        }
        assertEquals(5001010, submit("start", "thread", "thread", "serverIp", "").get("errorCode").getAsInt());
    }

    @Test
    void traceRunsPollsAndStops() throws Exception {
        // A start answer with status 1 means the trace was accepted under requestId client-7.
        assertEquals(1, submit("start", "trace", "trace " + SPIN, "requestId", "client-7").getAsJsonObject("data").get("status").getAsInt());
        JsonArray results = pollResults("trace", "client-7");
        assertTrue(results.toString().contains("ProfilerJobsTest.spin"), results.toString());
        // Starting the same command type under the same requestId while it is still running is
        // refused with "already running".
        JsonObject again = submit("start", "trace", "trace " + SPIN, "requestId", "client-7");
        assertTrue(again.get("errorMsg").getAsString().contains("already running"), again.toString());
        assertEquals(1, submit("stop", "trace", "trace " + SPIN, "requestId", "client-7").getAsJsonObject("data").get("status").getAsInt());
        // After the stop, the control cache holds no hook for this requestId and command type.
        assertNull(CmdProcessControlCache.getInstance().getCmdHook("client-7", "trace"));
        // After the stop, one more poll still succeeds and the next one gets 5001009, so the
        // results stay readable for exactly one poll.
        assertTrue(call(service.getCmdResult(params("cmdType", "trace", "requestId", "client-7"))).get("success").getAsBoolean());
        assertEquals(5001009, call(service.getCmdResult(params("cmdType", "trace", "requestId", "client-7"))).get("errorCode").getAsInt());
    }

    @Test
    void otherLongRunningCommandsStartAndStop() throws Exception {
        // Each row holds a command type and its command line. All of them run under the default
        // requestId, CLIENT_ID, which is what the poll below uses.
        String[][] cmds = {{"watch", "watch " + SPIN}, {"stack", "stack " + SPIN}, {"monitor", "monitor " + SPIN + " -i 100"},
                {"dashboard", "dashboard -i 100"}, {"samplecpu", "samplecpu -i 100"}};
        for (String[] cmd : cmds) {
            assertEquals(1, submit("start", cmd[0], cmd[1]).getAsJsonObject("data").get("status").getAsInt(), cmd[0]);
            assertTrue(pollResults(cmd[0], TestServers.CLIENT_ID).size() > 0, cmd[0]);
            assertEquals(1, submit("stop", cmd[0], cmd[1]).getAsJsonObject("data").get("status").getAsInt(), cmd[0]);
        }
    }

    @Test
    void stopOfACommandNotRunningSucceeds() {
        // Stopping under a requestId that never started anything is still answered with status 1.
        assertEquals(1, submit("stop", "watch", "watch " + SPIN, "requestId", "client-none").getAsJsonObject("data").get("status").getAsInt());
    }

    @Test
    void appendtraceJoinsTheRunningTrace() {
        submit("start", "trace", "trace " + SPIN, "requestId", "client-8");
        // appendtrace under the same requestId joins the running trace. The single stop of the
        // trace then leaves no hook behind, so the appended part needs no stop of its own.
        JsonObject appended = submit("start", "appendtrace", "appendtrace java.lang.Thread sleep", "requestId", "client-8");
        assertEquals(1, appended.getAsJsonObject("data").get("status").getAsInt(), appended.toString());
        assertEquals(1, submit("stop", "trace", "trace " + SPIN, "requestId", "client-8").getAsJsonObject("data").get("status").getAsInt());
        assertNull(CmdProcessControlCache.getInstance().getCmdHook("client-8", "trace"));
    }

    @Test
    void appendstackJoinsTheRunningStackAsAStack() {
        submit("start", "stack", "stack " + SPIN, "requestId", "client-10");
        JsonObject appended = submit("start", "appendstack", "appendstack java.lang.Thread sleep", "requestId", "client-10");
        // The appended command answers with cmdName stack, so it runs as part of the stack job
        // rather than as a separate one.
        assertEquals("stack", appended.getAsJsonObject("data").get("cmdName").getAsString(), appended.toString());
        assertEquals(1, submit("stop", "stack", "stack " + SPIN, "requestId", "client-10").getAsJsonObject("data").get("status").getAsInt());
    }

    @Test
    void resetARunningJob() {
        submit("start", "trace", "trace " + SPIN, "requestId", "client-9");
        // reset takes the requestId and the command type. Giving only the requestId is refused
        // with 5001010.
        assertEquals(1, submit("start", "reset", "client-9 trace").getAsJsonObject("data").get("status").getAsInt());
        assertEquals(5001010, submit("start", "reset", "client-9").get("errorCode").getAsInt());
        submit("stop", "trace", "trace " + SPIN, "requestId", "client-9");
    }

    @Test
    void heapdumpRunsInTheBackgroundAndIsZipped() throws Exception {
        // -z asks for a zipped dump. An attach status of 2 marks a dump that is still in progress,
        // which the loop below waits out.
        JsonObject pending = submit("start", "heapdump", "heapdump --live -z", "serverIp", TestServers.NODE, "requestId", "dump-1");
        assertEquals(2, pending.getAsJsonObject("data").getAsJsonObject("attach").get("status").getAsInt());
        JsonObject dump = null;
        // Waits up to 600 × 100 ms, one minute, while the first listed dump is missing or still at
        // status 2.
        for (int i = 0; i < 600 && (null == dump || dump.get("status").getAsInt() == 2); i++) {
            Thread.sleep(100);
            dump = call(service.getAllHeapdumpResult(params())).getAsJsonArray("data").get(0).getAsJsonObject();
        }
        assertEquals(1, dump.get("status").getAsInt(), dump.toString());
        String name = dump.get("fileSimpleName").getAsString();
        // The zip keeps the arthas-heapdump- prefix and holds the .hprof file as its first entry.
        assertTrue(name.matches("arthas-heapdump-.*\\.zip"), name);
        File zip = new File(dump.get("parentFilePath").getAsString(), name);
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertTrue(zipFile.entries().nextElement().getName().endsWith(".hprof"));
        }
        // Deleting by requestId removes the zip file and empties the listing, so the listing has
        // no data. A delete without a requestId gets 5001017.
        assertTrue(call(service.deleteHeapDumpFile(params("requestId", "dump-1"))).get("success").getAsBoolean());
        assertFalse(zip.exists());
        assertFalse(call(service.getAllHeapdumpResult(params())).has("data"));
        assertEquals(5001017, call(service.deleteHeapDumpFile(params())).get("errorCode").getAsInt());
    }

    @Test
    void heapdumpIsKeptWhenItCannotBeZipped() throws Exception {
        // Writes a small fake dump under the temp directory, in the same folder as its would-be
        // zip.
        File dump = new File(System.getProperty("qing.tempfile.dir"), "export/kept-dump.hprof");
        dump.getParentFile().mkdirs();
        Files.write(dump.toPath(), new byte[]{1, 2, 3});
        // A directory takes the name the zip would get, so writing the zip fails.
        new File(dump.getParentFile(), "kept-dump.zip").mkdirs();
        HeapDumpResult result = new HeapDumpResult();
        result.setFileSimpleName(dump.getName());
        result.setParentFilePath(dump.getParent());
        CmdExecuteResponse response = new CmdExecuteResponse();
        response.setStatus(1);
        response.setAttach(result);
        CmdRequest request = new CmdRequest("jobs-user", params("action", "start", "cmdType", "heapdump", "cmdParams", "heapdump -z"));
        // The post handler is called directly with a finished response. It must throw, and the
        // .hprof must still exist afterwards.
        assertThrows(RuntimeException.class, () -> new HeapDumpPostHandler().postHandleLocal(request, response));
        assertTrue(dump.exists());
    }

    @Test
    void asyncProfilerResultFileIsStoredListedAndDownloaded() throws Exception {
        // The sampler is started and then stopped 200 ms later, giving it time to see spin()
        // running on the spinner thread.
        assertEquals(1, submit("start", "async_profiler", "async_profiler start", "requestId", "prof-1").getAsJsonObject("data").get("status").getAsInt());
        Thread.sleep(200);
        JsonObject stopped = submit("stop", "async_profiler", "async_profiler stop", "requestId", "prof-1");
        String result = stopped.getAsJsonObject("data").getAsJsonObject("attach").get("result").getAsString();
        // The attach result is itself JSON text that holds the name of the stored file.
        String fileName = TestServers.call(result.getBytes()).get("file").getAsString();
        assertTrue(call(service.checkAsyncProfilerResultExist(params())).get("success").getAsBoolean());
        assertTrue(call(service.loadAsyncProfilerResult(params())).toString().contains(fileName));
        String content = new String(service.downloadAsyncProfilerFile(params("fileName", fileName)));
        assertTrue(content.contains("ProfilerJobsTest.spin"), content);
        // A file name that climbs out of the result directory with ../ is refused with 5001014.
        assertEquals(5001014, call(service.downloadAsyncProfilerFile(params("fileName", "../" + fileName))).get("errorCode").getAsInt());
        JsonObject refused = submit("start", "async_profiler_search", "async_profiler_search stop", "serverIp", TestServers.NODE);
        assertFalse(refused.get("success").getAsBoolean());
    }

    @Test
    void shutDownStopsCommandsAndTheServerAndCanStartAgain() throws Exception {
        // A watch is left running, so the shutdown has to stop it.
        submit("start", "watch", "watch " + SPIN, "requestId", "client-5");
        assertTrue(call(service.shutDownProfiler(params())).get("success").getAsBoolean());
        assertNull(CmdProcessControlCache.getInstance().getCmdHook("client-5", "watch"));
        assertFalse(call(service.isProfilerStarted(params())).get("data").getAsBoolean());
        assertEquals(ProfilerState.stop, QProfilerZkMgr.getIntance().getProfilerState(TestServers.NODE));
        int telnetPort = Integer.getInteger("qing.profiler.arthas.telnetPort");
        // After shutdown nothing listens on the telnet port, so connecting throws IOException.
        assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", telnetPort).close());
        // Starts the profiler again so the other tests in this class still find it running.
        assertTrue(call(service.startProfiler(params())).get("success").getAsBoolean());
        assertTrue(call(service.isProfilerStarted(params())).get("data").getAsBoolean());
    }

    @Test
    void logoutIsRefusedWhileSubmissionsAreClosed() {
        // Submissions are opened again in the finally block, so the closed state cannot leak into
        // other tests.
        RequestSubmitPermission.getInstance().closePermission();
        try {
            assertEquals(5001010, call(service.logout(params())).get("errorCode").getAsInt());
        } finally {
            RequestSubmitPermission.getInstance().openPermission();
        }
    }

    @Test
    void sqltraceListsSlowPlatformSqlUntilStopped() throws Exception {
        assertEquals(1, submit("start", "sqltrace", "sqltrace -c 20", "requestId", "sql-1").getAsJsonObject("data").get("status").getAsInt());
        // The first IQProfilerSupporter that ServiceLoader finds wraps the statement. Going
        // through that proxy is what lets sqltrace record it.
        IQProfilerSupporter supporter = ServiceLoader.load(IQProfilerSupporter.class).findFirst().orElseThrow();
        String sql = "CALL SLEEP(?)";
        // An in-memory H2 database. The alias maps SLEEP to Thread.sleep, so the call takes 50 ms,
        // above the 20 ms threshold used in the listing below.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:sqltrace")) {
            connection.createStatement().execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep'");
            PreparedStatement statement = supporter.makeProxy(sql, connection.prepareStatement(sql));
            statement.setLong(1, 50);
            statement.execute();
        }
        // The listing with -minCost 20 must contain the SQL text as written, placeholder included.
        JsonObject list = submit("start", "sqltracelist", "sqltracelist -minCost 20", "serverIp", TestServers.NODE);
        assertTrue(list.getAsJsonObject("data").getAsJsonObject("attach").toString().contains(sql), list.toString());
        assertEquals(1, submit("stop", "sqltrace", "sqltrace", "requestId", "sql-1").getAsJsonObject("data").get("status").getAsInt());
        // After the stop, the SQL trace monitor reports tracing as closed.
        assertFalse(SqlTraceMonitor.getInstance().isTraceOpened());
    }
}
