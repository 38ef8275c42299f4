package com.dornemex.bos.qing.common.strategy;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the hosting platform: finds a strategy's implementation through META-INF/services. */
public class CustomStrategyRegistrar {
    private static final Map<Class<?>, Object> STRATEGIES = new ConcurrentHashMap<>();

    public static <T extends ICustomStrategy> T getStrategy(Class<T> type) {
        return type.cast(STRATEGIES.computeIfAbsent(type, t -> ServiceLoader.load(t).findFirst()
                .orElseThrow(() -> new IllegalStateException("no strategy registered for " + t.getName()))));
    }
}
