package com.dornemex.qingprofile;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts, once per test JVM, the servers the module needs: a Redis server (redis-server from the PATH)
 * on a free loopback port, pointed at by qing.redis.address.
 */
public final class TestServers {
    private static boolean started;

    private TestServers() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectOutput(new File("target/redis.log")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(redis::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        System.setProperty("qing.redis.address", "127.0.0.1:" + port);
        started = true;
    }
}
