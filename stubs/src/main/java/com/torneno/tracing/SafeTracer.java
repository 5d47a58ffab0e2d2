// Stand-in for the platform's tracer: nested spans per thread, each with the trace id of its outermost span.
package com.torneno.tracing;

import java.util.UUID;

public class SafeTracer {
    private final ThreadLocal<CloseableSpan> currentSpan = new ThreadLocal<>();

    public CloseableSpan createCloseableSpan(String name) {
        return open(name, false);
    }

    public CloseableSpan createDebugCloseableSpan(String name) {
        return open(name, true);
    }

    /** The trace id of the span open on this thread, or a new one outside any span. */
    public String getCurrentTraceId() {
        CloseableSpan span = currentSpan.get();
        return span == null ? newTraceId() : span.getTraceId();
    }

    private CloseableSpan open(String name, boolean debug) {
        CloseableSpan parent = currentSpan.get();
        String traceId = parent == null ? newTraceId() : parent.getTraceId();
        CloseableSpan span = new CloseableSpan(name, traceId, debug, () -> currentSpan.set(parent));
        currentSpan.set(span);
        return span;
    }

    private static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
