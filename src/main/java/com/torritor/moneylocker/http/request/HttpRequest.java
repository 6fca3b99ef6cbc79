/*
 * Builds an OkHttp Request from a URL, a tag and optional headers. Subclasses override buildBody
 * to supply a body, which makes buildRequest produce a POST instead of a GET. The callback is
 * passed through so a body can report to it.
 */
package com.torritor.moneylocker.http.request;

import com.torritor.moneylocker.http.callback.ResultCallback;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 功能描述：GET 请求，也是各请求的基类；子类给出请求体即为 POST
 */
public class HttpRequest {
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;

    public HttpRequest(String url, Object tag, Map<String, String> headers) {
        this.url = url;
        this.tag = tag;
        this.headers = headers;
    }

    /**
     * The body to post; null means a GET.
     */
    protected RequestBody buildBody(ResultCallback callback) {
        return null;
    }

    public Request buildRequest(ResultCallback callback) {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (headers != null) {
            // When headers is null the builder keeps no custom headers.
            builder.headers(Headers.of(headers));
        }
        RequestBody body = buildBody(callback);
        // A null body from buildBody selects GET; any other body is posted.
        return (body == null ? builder.get() : builder.post(body)).build();
    }
}
