// Stand-in for the platform's product metrics: named counters kept in memory.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts accumulate per name, from any thread, for the JVM's lifetime.
 */
public final class ProductMetricsAggregatedDataCollector {
    private static final Map<String, LongAdder> COUNTERS = new ConcurrentHashMap<>();

    private ProductMetricsAggregatedDataCollector() {
    }

    public static void recordData(String name) {
        recordDataWithCount(name, 1);
    }

    public static void recordDataWithCount(String name, int count) {
        COUNTERS.computeIfAbsent(name, key -> new LongAdder()).add(count);
    }
}
