// Stand-in for the platform's HTTP interceptor that carries the current trace id on outgoing requests.
package com.torneno.object.remote.tracing;

import com.torneno.tracing.SafeTracer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class TracingHttpRequestInterceptor implements HttpRequestInterceptor {
    public static final String TRACE_HEADER = "X-Trace-Id";

    private final SafeTracer tracer;

    public TracingHttpRequestInterceptor(SafeTracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        request.setHeader(TRACE_HEADER, tracer.getCurrentTraceId());
    }
}
