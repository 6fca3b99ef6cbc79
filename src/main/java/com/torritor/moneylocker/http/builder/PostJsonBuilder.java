/*
 * Wraps a call in a JSON envelope with from, to, action, info, data and session parts, serializes
 * it with AppConfig's ObjectMapper and sends it as a JsonRequest. The setters only gather values;
 * build fills in defaults for the URL, info and session, then logs the envelope without its
 * session part.
 */
package com.torritor.moneylocker.http.builder;

import android.content.Context;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.request.JsonRequest;
import com.torritor.moneylocker.http.request.RequestCall;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.StringUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 功能描述：Json 请求构造器
 */
public class PostJsonBuilder extends RequestBuilder<PostJsonBuilder> {
    private String to;
    private String action;
    private Map<String, Object> info;
    private Map<String, Object> data;
    private Map<String, Object> session;
    private boolean showLoading;

    public PostJsonBuilder(Context context) {
        super(context);
    }

    public PostJsonBuilder setTo(String to) {
        this.to = to;
        return this;
    }

    public PostJsonBuilder setAction(String action) {
        this.action = action;
        return this;
    }

    /**
     * The first map passed is kept itself, not copied, so later merges and the entries that build
     * adds are written into the caller's map.
     */
    public PostJsonBuilder mergeInfo(Map<String, Object> info) {
        if (this.info == null) {
            this.info = info;
        } else {
            this.info.putAll(info);
        }
        return this;
    }

    /**
     * Creates an insertion-ordered map on first use; after setData or mergeData it writes into the
     * map that was supplied.
     */
    public PostJsonBuilder putData(String key, Object val) {
        if (this.data == null) {
            this.data = new LinkedHashMap<>();
        }
        this.data.put(key, val);
        return this;
    }

    public PostJsonBuilder setData(Map<String, Object> data) {
        this.data = data;
        return this;
    }

    /**
     * A first call with null leaves data null, and build then sends the data part as null.
     */
    public PostJsonBuilder mergeData(Map<String, Object> data) {
        if (this.data == null) {
            this.data = data;
        } else {
            this.data.putAll(data);
        }
        return this;
    }

    public PostJsonBuilder setNeedsSession(boolean needsSession) {
        this.needsSession = needsSession;
        return this;
    }

    public PostJsonBuilder showLoading(boolean showLoading) {
        this.showLoading = showLoading;
        return this;
    }

    public RequestCall build() {
        if (StringUtil.isBlank(url)) {
            url = AppConfig.gateUrl;// 默认网关地址
        }
        if (info == null) {
            info = new HashMap<>();
        }
        // Both entries depend on os_type alone: if the caller's info already has os_type,
        // app_version is not added either, even when it is absent.
        if (!info.containsKey("os_type")) {
            info.put("os_type", "android");
            info.put("app_version", "010206");
        }

        // No setter fills session, so the first build creates it from AppConfig.currentAccount and
        // deviceId; currentAccount must be non-null at this point.
        if (session == null) {
            session = new HashMap<>();
            session.put("session_id", AppConfig.currentAccount.getSession_id());
            session.put("device_id", AppConfig.deviceId);
            session.put("mch_id", AppConfig.currentAccount.getMch_id());
        }

        // Example: setTo("x"), setAction("y") and putData("k", 1) give from=app, to=x, action=y,
        // info holding os_type and app_version, data {k=1}, and the session part.
        Map<String, Object> params = new HashMap<>();
        params.put("from", "app");
        params.put("to", to);
        params.put("action", action);
        params.put("info", info);
        params.put("data", data);
        params.put("session", session);
        // If serialization fails, the stack trace is printed and param stays null, so the
        // JsonRequest is built with a null body string.
        String param = null;
        try {
            param = AppConfig.objectMapper.writeValueAsString(params);
            // the session part holds the session id, so it is left out of the log
            Map<String, Object> logParams = new HashMap<>(params);
            logParams.remove("session");
            LogUtil.tagInfo("PostStringBuilderForMoneyBox请求参数:", AppConfig.objectMapper.writeValueAsString(logParams));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return new RequestCall(context, new JsonRequest(url, tag, param, headers), needsSession, false).showLoading(showLoading);
    }
}
