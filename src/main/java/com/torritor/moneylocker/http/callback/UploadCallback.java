/*
 * Reads the whole reply body as text on OkHttp's thread and hands it to onSuccess on the main
 * thread; MultipartRequest's ProgressBody calls onProgress.
 */
package com.torritor.moneylocker.http.callback;

import okhttp3.Response;

/**
 * 功能描述：上传回调，onSuccess 收到服务器回复的原文（XML）
 */
public abstract class UploadCallback extends ResultCallback {

    @Override
    public Runnable parseResponse(Response response) throws Exception {
        // Read here, not inside the Runnable, because RequestCall closes the response as soon as
        // parseResponse returns.
        final String body = response.body().string();
        return () -> onSuccess(body);
    }

    /**
     * Bytes of the multipart body written so far, out of total.
     */
    public void onProgress(long written, long total) {
    }

    public abstract void onSuccess(String body);
}
