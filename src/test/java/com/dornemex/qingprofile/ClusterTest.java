/*
 * Checks that profiler work started from this node also reaches a second node. Before any test
 * runs, the setup starts the local node through TestServers and launches the example node in a
 * child JVM. The child gets the same shared settings but its own address and ports. The setup then
 * logs in as admin and starts the profiler once. The tests submit commands and look for results or
 * listings tagged with the other node's address. The teardown shuts the profiler down and checks
 * the other node's ZooKeeper state. It then kills the child and removes its ZooKeeper entries. All
 * fields are static, so every test relies on what the setup started.
 */
package com.dornemex.qingprofile;

import com.dornemex.qingprofile.common.ProfilerState;
import com.dornemex.qingprofile.distribute.zk.QProfilerZkMgr;
import com.google.gson.JsonObject;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.dornemex.qingprofile.TestServers.call;
import static com.dornemex.qingprofile.TestServers.login;
import static com.dornemex.qingprofile.TestServers.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Two nodes: this test JVM on 127.0.0.2 and the example node in a child JVM on 127.0.0.3. */
class ClusterTest {
    private static final String OTHER = "127.0.0.3";
    private static final File OTHER_LOG = new File("target/node-127.0.0.3.log");
    private static Process other;
    private static int otherHttpPort;
    private static int otherTelnetPort;
    private static QingProfileService service;

    /**
     * Port 0 asks the operating system for a free port. The number is read back, and the port is
     * released when the socket closes, so a node can bind it afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The example node prints its address once it has started the module and serves HTTP. */
    private static boolean otherNodeStarted() throws Exception {
        // Reads the whole log on every poll, so the check works while the child is still writing
        // to the file.
        return new String(Files.readAllBytes(OTHER_LOG.toPath())).contains("node started on");
    }

    @BeforeAll
    static void startBothNodes() throws Exception {
        TestServers.startNode();
        otherHttpPort = freePort();
        otherTelnetPort = freePort();
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.rmi.server.hostname=" + OTHER, "-Dqing.http.port=" + otherHttpPort,
                "-Dqing.profiler.arthas.telnetPort=" + otherTelnetPort, "-Dqing.profiler.arthas.httpPort=" + freePort()));
        // These properties were set by TestServers.startNode just above, so the child joins the
        // same Redis, ZooKeeper, RPC port setting and accounts. If the copy ran before startNode,
        // each value would be the text null.
        for (String setting : new String[]{"qing.rpc.port", "qing.redis.address", "qing.profiler.zk.address", "qing.arthas.home",
                "qing.tempfile.dir", "qing.tempfile.impl", "qing.profiler.account.devuser", "qing.profiler.account.adminuser"}) {
            command.add("-D" + setting + "=" + System.getProperty(setting));
        }
        command.add("com.dornemex.bos.qing.example.ExampleNode");
        // The child's output and errors both go to OTHER_LOG. The readiness check and one test
        // read that file.
        other = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(OTHER_LOG).start();
        // Waits at most 300 × 100 ms = 30 s. If the node never reports that it started, the loop
        // simply ends, and the failure shows up later in the asserts.
        for (int i = 0; i < 300 && !otherNodeStarted(); i++) {
            Thread.sleep(100);
        }
        // Sets the request context on this thread before the service calls, just as each test does
        // in its BeforeEach.
        TestServers.onRequestThread();
        service = TestServers.service("cluster-user");
        login(service, "admin", "adminpwd");
        // The profiler is started only from this node. The test below expects both nodes to be in
        // state start, so the start has to spread to the other node.
        assertTrue(call(service.startProfiler(params())).get("success").getAsBoolean());
    }

    @AfterAll
    static void stopBothNodes() throws Exception {
        TestServers.onRequestThread();
        try {
            assertTrue(call(service.shutDownProfiler(params())).get("success").getAsBoolean());
            // After shutdown, the other node's state in ZooKeeper must read stop, which shows the
            // shutdown reached it as well.
            assertEquals(ProfilerState.stop, QProfilerZkMgr.getIntance().getProfilerState(OTHER));
        } finally {
            // Runs in the finally block, so the child is killed even when the asserts above fail.
            other.destroy();
            other.waitFor();
            // the killed node's ephemeral nodes would outlive it until its ZooKeeper session expires
            try (CuratorFramework zk = CuratorFrameworkFactory.newClient(System.getProperty("qing.profiler.zk.address"), new RetryOneTime(100))) {
                zk.start();
                // Deletes quietly, so an entry that is already gone is not an error. The two paths
                // are the other node's entry under the profiler root and its epoch entry.
                zk.delete().quietly().forPath(QProfilerZkMgr.getIntance().getQingProfilerRootNode() + "/" + OTHER);
                zk.delete().quietly().forPath("/qing/QProfiler/Epoch/" + OTHER);
            }
        }
    }

    @BeforeEach
    void requestThread() {
        TestServers.onRequestThread();
    }

    @Test
    void loginStartAndCommandsReachTheOtherNode() throws Exception {
        // The other node writes this line when it receives the login from this node, which shows
        // the login was synced across.
        assertTrue(new String(Files.readAllBytes(OTHER_LOG.toPath())).contains("sync login from remote,userId:cluster-user"));
        // Opening and closing a socket on each node's telnet port shows a server listens on both.
        // A refused connection throws and fails the test.
        new Socket("127.0.0.1", otherTelnetPort).close();
        new Socket("127.0.0.1", Integer.getInteger("qing.profiler.arthas.telnetPort")).close();
        assertEquals(ProfilerState.start, QProfilerZkMgr.getIntance().getProfilerState(OTHER));
        assertEquals(ProfilerState.start, QProfilerZkMgr.getIntance().getProfilerState(TestServers.NODE));
        // Submits a trace of ServerSocket.accept under the requestId cluster-tab; the start answer
        // must have status 1.
        assertEquals(1, ProfilerJobsTest.submit(service, "start", "trace", "trace java.net.ServerSocket accept", "requestId", "cluster-tab")
                .getAsJsonObject("data").get("status").getAsInt());
        String results = "";
        // Polls up to 50 × 100 ms and appends every answer, until the collected text holds both
        // addresses. The answers are accumulated rather than replaced because each node's results
        // may arrive in a different poll.
        for (int i = 0; i < 50 && !(results.contains(OTHER) && results.contains(TestServers.NODE)); i++) {
            Thread.sleep(100);
            results += call(service.getCmdResult(params("cmdType", "trace", "requestId", "cluster-tab"))).toString();
        }
        // Each result's source field names the node it came from, so both addresses must appear in
        // it.
        assertTrue(results.contains("\"source\":\"" + OTHER + "\"") && results.contains("\"source\":\"" + TestServers.NODE + "\""), results);
        ProfilerJobsTest.submit(service, "stop", "trace", "trace", "requestId", "cluster-tab");
    }

    @Test
    void platformSqlOnTheOtherNodeIsTracedAndListed() throws Exception {
        ProfilerJobsTest.submit(service, "start", "sqltrace", "sqltrace -c 50", "requestId", "cluster-sql");
        // Runs a query on the other node through its HTTP endpoint and checks the returned text.
        // The listing below filters with -minCost 50, so this query must cost at least that much
        // to appear.
        try (InputStream in = new URL("http://" + OTHER + ":" + otherHttpPort + "/sql?id=1&pause=120").openStream()) {
            assertEquals("sales\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // serverIp points the listing at the other node. The answer must contain the traced
        // statement and that node's address.
        JsonObject list = ProfilerJobsTest.submit(service, "start", "sqltracelist", "sqltracelist -minCost 50", "serverIp", OTHER);
        assertTrue(list.toString().contains("PAUSE(?)") && list.toString().contains(OTHER), list.toString());
        ProfilerJobsTest.submit(service, "stop", "sqltrace", "sqltrace", "requestId", "cluster-sql");
    }
}
