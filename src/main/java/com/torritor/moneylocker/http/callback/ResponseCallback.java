/*
 * Parses the gateway's JSON reply into a deferred call: onSuccess when err_code is "0", otherwise
 * onFailure with the code as an int. Subclasses override only the handlers they need.
 */
package com.torritor.moneylocker.http.callback;

import com.torritor.moneylocker.util.ToastUtil;

import org.json.JSONObject;

import okhttp3.Response;

/**
 * 功能描述：网关 Json 回复 {"err_code":"0","err_msg":"..","data":{..}} 的回调
 */
public class ResponseCallback extends ResultCallback {

    @Override
    public Runnable parseResponse(Response response) throws Exception {
        JSONObject reply = new JSONObject(response.body().string());
        // getString throws when err_code is missing, so such a reply reaches neither handler.
        final String code = reply.getString("err_code");
        final String msg = reply.optString("err_msg");
        // A missing or non-object data becomes an empty object, so handlers such as
        // LoginActivity's can call optString on it without a null check.
        final JSONObject data = reply.optJSONObject("data") == null ? new JSONObject() : reply.optJSONObject("data");
        if ("0".equals(code)) {
            return () -> onSuccess(msg, data);
        }
        // For example, "1003" becomes 1003; a non-numeric code throws here instead of reaching
        // onFailure.
        final int errCode = Integer.parseInt(code);
        return () -> onFailure(errCode, msg, data);
    }

    public void onSuccess(String msg, JSONObject data) {
    }

    /**
     * Any err_code other than "0"; by default the message is shown as a toast.
     */
    public void onFailure(int code, String msg, JSONObject data) {
        ToastUtil.showToast(context, msg);
    }
}
