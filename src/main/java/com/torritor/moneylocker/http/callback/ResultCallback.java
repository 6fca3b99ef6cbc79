/*
 * Base type for request callbacks. RequestCall sets the context, then calls onBefore, then
 * parseResponse on OkHttp's thread. On the main thread it then runs the returned Runnable, or
 * onException, and calls onFinish last.
 */
package com.torritor.moneylocker.http.callback;

import android.content.Context;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能描述：请求回调的基类；除 parseResponse 外，各方法都在主线程调用
 */
public abstract class ResultCallback {
    /**
     * Null until RequestCall.execute sets it, which happens before onBefore runs.
     */
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void onBefore(Request request) {
    }

    public void onException(Exception e) {
    }

    public void onFinish() {
    }

    /**
     * Reads the reply on OkHttp's thread; the returned Runnable hands the result on, on the main
     * thread. Whatever it throws goes to onException.
     */
    public abstract Runnable parseResponse(Response response) throws Exception;
}
