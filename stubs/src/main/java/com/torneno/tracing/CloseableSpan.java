// Stand-in for the platform's tracing span: logs its name and duration when closed.
package com.torneno.tracing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseableSpan implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(CloseableSpan.class);

    private final String name;
    private final String traceId;
    private final boolean debug;
    private final Runnable onClose;
    private final long startNanos = System.nanoTime();

    CloseableSpan(String name, String traceId, boolean debug, Runnable onClose) {
        this.name = name;
        this.traceId = traceId;
        this.debug = debug;
        this.onClose = onClose;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public void close() {
        onClose.run();
        LOG.debug("{}span {} (trace {}) took {} ms", debug ? "debug " : "", name, traceId,
                (System.nanoTime() - startNanos) / 1_000_000);
    }
}
