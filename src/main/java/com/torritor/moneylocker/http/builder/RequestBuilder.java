/*
 * Base class for the request builders. It holds the context, URL, tag, headers, session flag and
 * string params that subclasses turn into a RequestCall.
 */
package com.torritor.moneylocker.http.builder;

import android.content.Context;

import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T>> {
    protected Context context;
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected boolean needsSession;
    /**
     * Left null here; subclasses create or fill it, and GetBuilder adds a query string only when
     * it is non-null.
     */
    protected Map<String, String> params;

    public RequestBuilder(Context context) {
        this.context = context;
    }

    /**
     * T is the concrete builder, so chains keep its own methods after these.
     */
    @SuppressWarnings("unchecked")
    public T setTag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }
}
