/*
 * Test classes call startNode before any service call. It is synchronized and guarded by started,
 * so each class can call it while only the first call does the work. It starts Redis and waits for
 * its port, then starts ZooKeeper. It sets their addresses and the node settings as system
 * properties before QingProfilerStarter.start(), which runs on those settings. The other helpers
 * build services bound to a user, set the request context, turn key/value lists into parameter
 * maps, and parse the byte answers as JSON.
 */
package com.dornemex.qingprofile;

import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.context.QingContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.curator.test.TestingServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts, once per test JVM, what a node needs and then the node itself as the platform does: a Redis
 * server (redis-server from the PATH) and an in-process ZooKeeper on free loopback ports, the settings,
 * and QingProfilerStarter.start() on the node address 127.0.0.2.
 */
public final class TestServers {
    public static final String NODE = "127.0.0.2";
    public static final String CLIENT_ID = "client-1";
    /**
     * Set only after start() returns, so an exception during startup leaves it false.
     */
    private static boolean started;
    public static TestingServer zookeeper;

    private TestServers() {
    }

    public static synchronized void startNode() throws Exception {
        if (started) {
            return;
        }
        int redisPort = freePort();
        Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectOutput(new File("target/redis.log")).redirectErrorStream(true).start();
        // The shutdown hook stops the Redis child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(redis::destroy));
        // Tries to connect up to 100 times, 50 ms apart, about 5 s in all. The loop stops at the
        // first connection and falls through without error if none succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", redisPort)) {
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        // Passing true starts the in-process ZooKeeper at once, on a port it picks itself.
        zookeeper = new TestingServer(true);
        System.setProperty("qing.redis.address", "127.0.0.1:" + redisPort);
        System.setProperty("qing.profiler.zk.address", zookeeper.getConnectString());
        System.setProperty("java.rmi.server.hostname", NODE);
        System.setProperty("qing.rpc.port", String.valueOf(freePort()));
        // The accounts are JSON user/pwd pairs, and the tests log in with exactly these.
        System.setProperty("qing.profiler.account.devuser", "{\"user\":\"dev\",\"pwd\":\"devpwd\"}");
        System.setProperty("qing.profiler.account.adminuser", "{\"user\":\"admin\",\"pwd\":\"adminpwd\"}");
        System.setProperty("qing.profiler.arthas.telnetPort", String.valueOf(freePort()));
        System.setProperty("qing.arthas.home", new File("target/arthas").getAbsolutePath());
        System.setProperty("qing.tempfile.dir", new File("target/qing-temp").getAbsolutePath());
        System.setProperty("qing.tempfile.impl", "com.dornemex.bos.qing.filesystem.manager.localimpl.LocalTempQingFile");
        // Runs last, after every property that the start reads has been set.
        QingProfilerStarter.start();
        started = true;
    }

    /** Plays the platform's request thread: the browser tab's client id. */
    public static void onRequestThread() {
        // Each call replaces the current thread's request context with one bound to CLIENT_ID. The
        // tests set it on their own thread before calling the service.
        ServerRequestInvokeContext.set(new ServerRequestInvokeContext(CLIENT_ID, Collections.emptyList()));
    }

    public static QingProfileService service(String userId) {
        QingProfileService service = new QingProfileService();
        // The service acts for userId through this QingContext.
        service.setQingContext(new QingContext(userId));
        return service;
    }

    public static JsonObject call(byte[] answer) {
        // Each answer is decoded as UTF-8 and must be a JSON object; anything else makes
        // getAsJsonObject throw.
        return JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // Reads the arguments two at a time, so with an odd count the last key has no value and
        // the lookup throws. A repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    public static JsonObject login(QingProfileService service, String account, String pwd) {
        return call(service.loginProfileServer(params("account", account, "password", pwd)));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
