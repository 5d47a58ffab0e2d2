/*
 * Spring configuration that registers three REST client beans for document chat and records
 * semantic search. Spring fills each bean method's parameters from the context. The two document
 * chat clients receive the same five dependencies. The records search client instead receives its
 * own pooled Apache HTTP client with tracing on outgoing requests.
 */
package com.torneno.documentChat;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.documentChat.api.DocumentChatComponentRestClient;
import com.torneno.documentChat.api.DocumentChatRestClient;
import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.generativeai.GenerativeAiSpringConfig;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.object.remote.aiskill.AiSkillSpringConfig;
import com.torneno.object.remote.tracing.TracingHttpRequestInterceptor;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        // These configurations are loaded with this one, so the beans they define can be injected
        // into the methods below.
        AiSkillSpringConfig.class,
        GenerativeAiSpringConfig.class,
        SecuritySpringConfig.class,
        TracingSpringConfig.class
})
public class DocumentChatClientSpringConfig {
    @Bean
    DocumentChatRestClient documentChatRestClient(
            GenerativeAiClient generativeAiClient,
            ServiceContextProvider serviceContextProvider,
            SafeTracer tracer,
            AiSkillConfiguration aiSkillConfiguration,
            AiAuditor aiAuditor) {
        // Arguments are passed positionally, so their order must match the constructor's parameter
        // order.
        return new DocumentChatRestClient(
                generativeAiClient,
                serviceContextProvider,
                tracer,
                aiSkillConfiguration,
                aiAuditor);
    }

    @Bean
    DocumentChatComponentRestClient documentChatComponentRestClient(
            GenerativeAiClient generativeAiClient,
            ServiceContextProvider serviceContextProvider,
            SafeTracer tracer,
            AiSkillConfiguration aiSkillConfiguration,
            AiAuditor aiAuditor) {
        // The constructor wraps these dependencies in its own knowledge-base client, tagged with
        // the component name "DOCUMENT_CHAT_COMPONENT".
        return new DocumentChatComponentRestClient(
                generativeAiClient,
                serviceContextProvider,
                tracer,
                aiSkillConfiguration,
                aiAuditor);
    }

    @Bean
    RecordsSemanticSearchRestClient recordsSemanticSearchRestClient(
            GenerativeAiClient generativeAiClient,
            ServiceContextProvider serviceContextProvider,
            SafeTracer tracer,
            AiSkillConfiguration aiSkillConfiguration) {
        // Both limits are 50, so one host can take the whole pool. The tracing interceptor is
        // placed first among request interceptors, so it sees each request before any other
        // interceptor.
        CloseableHttpClient httpClient = HttpClients.custom()
                .setMaxConnTotal(50)
                .setMaxConnPerRoute(50)
                .addInterceptorFirst(new TracingHttpRequestInterceptor(tracer))
                .build();

        // The bean has default singleton scope, so this one pooled HTTP client is shared by every
        // user of the bean.
        return new RecordsSemanticSearchRestClient(
                generativeAiClient,
                httpClient,
                serviceContextProvider,
                tracer,
                aiSkillConfiguration);
    }
}
