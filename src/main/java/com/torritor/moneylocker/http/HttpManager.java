/*
 * Lazily creates one shared OkHttpClient and one main-thread Handler behind a synchronized
 * singleton. The static postJson, get and postForm methods do not touch that singleton; each
 * returns a fresh builder bound to the given Context.
 */
package com.torritor.moneylocker.http;

import okhttp3.OkHttpClient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torritor.moneylocker.http.builder.GetBuilder;
import com.torritor.moneylocker.http.builder.PostFormBuilder;
import com.torritor.moneylocker.http.builder.PostJsonBuilder;
import com.torritor.moneylocker.http.interceptor.InterceptorAdapter;
import com.torritor.moneylocker.http.interceptor.impl.LoggingInterceptor;

import java.util.concurrent.TimeUnit;

/**
 * 功能描述：请求管理类
 */
public class HttpManager {
    private static HttpManager instance;
    private OkHttpClient client;
    private Handler handler;

    /**
     * Private, so getInstance is the only way to get an instance; the client gets a logging
     * interceptor and 20-second connect, write and read timeouts.
     */
    private HttpManager() {
        if (client == null) {
            OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
            // The adapter wraps LoggingInterceptor, so every call made through this client passes
            // through it.
            okHttpBuilder.addInterceptor(new InterceptorAdapter(new LoggingInterceptor()));
            okHttpBuilder.connectTimeout(20, TimeUnit.SECONDS);// 默认 20 秒
            okHttpBuilder.writeTimeout(20, TimeUnit.SECONDS);
            okHttpBuilder.readTimeout(20, TimeUnit.SECONDS);
            client = okHttpBuilder.build();
        }
        if (handler == null) {
            // Bound to the main looper, so work posted through getHandler runs on the UI thread no
            // matter which thread posts it.
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public static PostJsonBuilder postJson(Context context) {
        return new PostJsonBuilder(context);
    }

    public static GetBuilder get(Context context) {
        return new GetBuilder(context);
    }

    public static PostFormBuilder postForm(Context context) {
        return new PostFormBuilder(context);
    }

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and build two
     * clients.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
