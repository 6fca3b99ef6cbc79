/*
 * Logs each request's method and URL, and for a text/plain body the JSON with its session field
 * removed. After the call returns it logs the reply code, the URL and the elapsed milliseconds.
 */
package com.torritor.moneylocker.http.interceptor.impl;

import com.torritor.moneylocker.http.HttpConstants;
import com.torritor.moneylocker.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * 功能描述：请求日志；Json 请求体去掉 session 后再打印
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String body = "";
        // only the text/plain Json body is read here; uploads and files are not
        if (request.body() != null && HttpConstants.TEXT_PLAIN_MEDIA_TYPE.equals(request.body().contentType())) {
            // Writes a copy of the body into a buffer; the request passed on below is unchanged,
            // so this copy only feeds the log line.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            try {
                JSONObject json = new JSONObject(buffer.readUtf8());
                // Removed from the parsed copy only, so the session stays out of the log while the
                // sent body still carries it.
                json.remove("session");
                body = json.toString();
            } catch (JSONException e) {
                body = "(not json)";
            }
        }
        LogUtil.info("--> " + request.method() + " " + request.url() + " " + body);
        long start = System.currentTimeMillis();
        // The timing covers the rest of the chain, that is the network and any interceptors after
        // this one.
        Response response = chain.proceed(request);
        LogUtil.info("<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + "ms)");
        return response;
    }
}
