package com.torritor.moneylocker.http;

import a.u;

/**
 * 功能描述：请求工具类
 */
public class HttpConstants {
    /**
     * Built once when the class loads and shared by every request that uses them.
     */
    public static final u TEXT_PLAIN_MEDIA_TYPE = u.a("text/plain;charset=utf-8");
    public static final u OCTET_STREAM_MEDIA_TYPE = u.a("application/octet-stream");

    public enum HttpMethod {GET, POST, PUT, PATCH, HEAD, DELETE}
}
