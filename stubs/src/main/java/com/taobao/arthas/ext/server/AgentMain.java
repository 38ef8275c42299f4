package com.taobao.arthas.ext.server;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the profiler server: the agent that qing-arthas-core loads into the node's own JVM. With
 * -startServer 1 it starts the line server on 127.0.0.1 at -telnet-port; with -startServer 0 it only
 * attaches.
 */
public class AgentMain {
    static volatile Instrumentation instrumentation;

    public static void agentmain(String args, Instrumentation inst) throws Exception {
        instrumentation = inst;
        Map<String, String> options = new HashMap<>();
        String[] parts = null == args ? new String[0] : args.trim().split("\\s+");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            options.put(parts[i], parts[i + 1]);
        }
        if ("1".equals(options.get("-startServer"))) {
            LineServer.start(Integer.parseInt(options.getOrDefault("-telnet-port", "3661")));
        }
    }
}
