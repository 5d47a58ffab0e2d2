// Stand-in for the platform's wrapper of an answer from the generative-AI service.
package com.torneno.generativeai.models;

import com.google.gson.Gson;

public class ResponseWrapper {
    private static final Gson GSON = new Gson();

    private final int statusCode;
    private final String responseEntity;

    public ResponseWrapper(int statusCode, String responseEntity) {
        this.statusCode = statusCode;
        this.responseEntity = responseEntity;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseEntity() {
        return responseEntity;
    }

    public boolean hasError() {
        return statusCode < 200 || statusCode >= 300;
    }

    public <T> T getSuccessResponse(Class<T> responseClass) {
        return GSON.fromJson(responseEntity, responseClass);
    }
}
