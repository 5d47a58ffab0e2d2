// Stand-in for the platform's client of the generative-AI service: JSON over HTTP to a base URL from a setting.
package com.torneno.generativeai.api;

import com.torneno.generativeai.models.ResponseWrapper;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class GenerativeAiClient implements AutoCloseable {
    public static final String BASE_URL_PROPERTY = "generativeAi.baseUrl";
    public static final String DEFAULT_BASE_URL = "http://localhost:8090";

    private final CloseableHttpClient httpClient = HttpClients.createDefault();
    private final Gson gson = new Gson();

    public ResponseWrapper executePostRequest(Object body, Map<String, String> headers, String path, String user)
            throws IOException, URISyntaxException {
        return execute(withBody(new HttpPost(), body), headers, path, 0);
    }

    public ResponseWrapper executeGetRequest(String path, Map<String, String> headers, String user)
            throws IOException, URISyntaxException {
        return executeGetRequest(path, headers, user, 0);
    }

    /** Sends a GET request; an I/O failure is retried up to {@code retries} times. */
    public ResponseWrapper executeGetRequest(String path, Map<String, String> headers, String user, int retries)
            throws IOException, URISyntaxException {
        return execute(new HttpGet(), headers, path, retries);
    }

    public ResponseWrapper executeDeleteRequest(String path, Map<String, String> headers, String user)
            throws IOException, URISyntaxException {
        return execute(new HttpDelete(), headers, path, 0);
    }

    public ResponseWrapper executeDeleteRequest(Object body, Map<String, String> headers, String path, String user)
            throws IOException, URISyntaxException {
        return execute(withBody(new HttpDeleteWithBody(), body), headers, path, 0);
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    private HttpRequestBase withBody(HttpEntityEnclosingRequestBase request, Object body) {
        request.setEntity(new StringEntity(gson.toJson(body), ContentType.APPLICATION_JSON));
        return request;
    }

    private ResponseWrapper execute(HttpRequestBase request, Map<String, String> headers, String path, int retries)
            throws IOException, URISyntaxException {
        request.setURI(new URI(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path));
        headers.forEach(request::setHeader);
        for (int attempt = 0; ; attempt++) {
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                String entity = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                return new ResponseWrapper(response.getStatusLine().getStatusCode(), entity);
            } catch (IOException e) {
                if (attempt >= retries) {
                    throw e;
                }
            }
        }
    }

    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        @Override
        public String getMethod() {
            return "DELETE";
        }
    }
}
