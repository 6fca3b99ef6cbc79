/*
 * POST request whose body is the given JSON text, sent as is with TEXT_PLAIN_MEDIA_TYPE, the type
 * LoggingInterceptor checks before it logs a body.
 */
package com.torritor.moneylocker.http.request;

import com.torritor.moneylocker.http.HttpConstants;
import com.torritor.moneylocker.http.callback.ResultCallback;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * 功能描述：POST Json 请求，请求体为 text/plain
 */
public class JsonRequest extends HttpRequest {
    private String jsonBody;

    public JsonRequest(String url, Object tag, String jsonBody, Map<String, String> headers) {
        super(url, tag, headers);
        this.jsonBody = jsonBody;
    }

    @Override
    protected RequestBody buildBody(ResultCallback callback) {
        return RequestBody.create(HttpConstants.TEXT_PLAIN_MEDIA_TYPE, jsonBody);
    }
}
