/*
 * Builds a GET call: the URL plus any inherited params become a query string, and the result is
 * wrapped with the headers, the tag and the session flag.
 */
package com.torritor.moneylocker.http.builder;

import android.content.Context;

import com.torritor.moneylocker.http.request.HttpRequest;
import com.torritor.moneylocker.http.request.RequestCall;

/**
 * 功能描述：Get 请求构造器
 */
public class GetBuilder extends RequestBuilder<GetBuilder> {

    public GetBuilder(Context context) {
        super(context);
    }

    public GetBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        // Appends each key=value followed by "&", then drops the last character. For url "a" and
        // params x=1, y=2 in the map's iteration order, this gives "a?x=1&y=2"; an empty map drops
        // the "?" itself and leaves "a".
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(url + "?");
            if (params != null && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    sb.append(key).append("=").append(params.get(key)).append("&");
                }
            }
            url = sb.deleteCharAt(sb.length() - 1).toString();
        }
        return new RequestCall(context,
                new HttpRequest(url, tag, headers), needsSession, false);
    }
}
