/*
 * Runs an HttpRequest asynchronously on OkHttp and routes every callback step to the main thread
 * through HttpManager's handler. The order is fixed: build the request, set the callback's
 * context, show the optional loading dialog and call onBefore, then enqueue. When the call ends,
 * the main thread runs the parsed result or onException, dismisses the dialog and calls onFinish
 * last.
 */
package com.torritor.moneylocker.http.request;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResultCallback;
import com.torritor.moneylocker.view.LoadingDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能描述：执行请求；请求在 OkHttp 的线程上异步进行，回调都在主线程
 */
public class RequestCall {
    private Context context;
    private HttpRequest request;
    /**
     * False by default; set it through the chained showLoading before execute.
     */
    private boolean showLoading;

    /**
     * The JSON envelope always carries the session, and nothing in the tree shows what more the
     * two flags would ask for, so they are not used.
     */
    public RequestCall(Context context, HttpRequest request, boolean needsSession, boolean b) {
        this.context = context;
        this.request = request;
    }

    public RequestCall showLoading(boolean showLoading) {
        this.showLoading = showLoading;
        return this;
    }

    public void execute(final ResultCallback callback) {
        final Handler handler = HttpManager.getInstance().getHandler();
        // Only an Activity context gets a dialog; any other context skips it even when showLoading
        // is true.
        final LoadingDialog dialog = showLoading && context instanceof Activity ? new LoadingDialog(context) : null;
        // Built before onBefore, so onBefore receives the exact Request that is sent.
        final Request okRequest = request.buildRequest(callback);
        callback.setContext(context);
        Runnable before = () -> {
            if (dialog != null) {
                dialog.show();
            }
            callback.onBefore(okRequest);
        };
        // At once on the main thread, so a screen's loading flag set in onBefore holds before its next layout pass.
        if (Looper.myLooper() == handler.getLooper()) {
            before.run();
        } else {
            handler.post(before);
        }
        HttpManager.getInstance().getClient().newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Every network failure, a cancelled call included, reaches onException, and
                // onFinish still follows.
                finish(() -> callback.onException(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Runnable result;
                try {
                    // Runs on OkHttp's thread. Any exception it throws, for example from an
                    // unreadable body, becomes an onException call in place of a result.
                    result = callback.parseResponse(response);
                } catch (Exception e) {
                    result = () -> callback.onException(e);
                } finally {
                    // Closed in every case, so parseResponse must read everything it needs before
                    // returning; the Runnable cannot read the body.
                    response.close();
                }
                finish(result);
            }

            private void finish(Runnable result) {
                handler.post(() -> {
                    // The result runs before the dismiss and onFinish, so onFinish always sees the
                    // outcome already delivered.
                    result.run();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    callback.onFinish();
                });
            }
        });
    }
}
