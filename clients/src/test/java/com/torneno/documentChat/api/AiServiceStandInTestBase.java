/*
 * Gives each test a fresh AiServiceStandIn and a fresh Spring context of the document chat
 * clients. Before each test the service starts, its base URL is published through a system
 * property, and then the context is built. After each test the context is closed, the service is
 * stopped and the property is cleared. Subclasses fetch clients from context, use message to build
 * expected localized errors, and use put to upload text to pre-signed URLs.
 */
package com.torneno.documentChat.api;

import com.torneno.documentChat.DocumentChatClientSpringConfig;
import com.torneno.generativeai.api.GenerativeAiClient;
import com.torneno.generativeai.server.AiServiceStandIn;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Starts the stand-in AI service on a free loopback port and the clients as DocumentChatClientSpringConfig creates them. */
abstract class AiServiceStandInTestBase {
    protected AiServiceStandIn service;
    protected AnnotationConfigApplicationContext context;

    @BeforeEach
    void startServiceAndClients() throws IOException {
        // Port 0 lets the service take any free port, so no fixed port has to be available;
        // getBaseUrl then reports the port it chose.
        service = AiServiceStandIn.start(0);
        // The property is set before the context is built, so a client that reads it during
        // construction gets this run's URL. System properties are JVM-wide.
        System.setProperty(GenerativeAiClient.BASE_URL_PROPERTY, service.getBaseUrl());
        context = new AnnotationConfigApplicationContext(DocumentChatClientSpringConfig.class);
    }

    @AfterEach
    void stopServiceAndClients() {
        context.close();
        service.stop();
        // The property is cleared so a later test in the same JVM doesn't pick up the URL of a
        // stopped service.
        System.clearProperty(GenerativeAiClient.BASE_URL_PROPERTY);
    }

    protected static String message(String key) {
        // The key is looked up for the JVM's default locale, so expected texts follow whatever
        // locale the tests run in. A missing key throws MissingResourceException.
        return ResourceBundle.getBundle("com.torneno.components.documentChat.documentChat", Locale.getDefault()).getString(key);
    }

    /** Uploads text to a pre-signed URL as the upload reactions do; returns the status code. */
    protected static int put(String url, String text, Map<String, String> headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).PUT(HttpRequest.BodyPublishers.ofString(text));
        // Adds every header the caller passes, such as the headers returned alongside the URLs.
        headers.forEach(request::header);
        // The response body is discarded. Only the status is returned, and the subclasses expect
        // 200 for an accepted upload.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
