/*
 * Wraps another OkHttp Interceptor and forwards each intercept call to it unchanged, so the
 * wrapped interceptor alone decides the request and the reply.
 */
package com.torritor.moneylocker.http.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 功能描述：把项目里的拦截器交给 OkHttp
 */
public class InterceptorAdapter implements Interceptor {
    private Interceptor interceptor;

    public InterceptorAdapter(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return interceptor.intercept(chain);
    }
}
