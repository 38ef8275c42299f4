package com.taobao.arthas.ext.custom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the profiler server: custom command classes by name. */
public class CustomCmdRegistry {
    private static final Map<String, Class<? extends CustomCommand>> COMMANDS = new ConcurrentHashMap<>();

    public static void register(String name, Class<? extends CustomCommand> cls) {
        COMMANDS.put(name, cls);
    }

    public static Class<? extends CustomCommand> get(String name) {
        return COMMANDS.get(name);
    }
}
