/*
 * Shared request constants: two parsed OkHttp media types, one for plain UTF-8 text and one for a
 * raw octet stream, plus an enum naming six HTTP methods.
 */
package com.torritor.moneylocker.http;

import okhttp3.MediaType;

/**
 * 功能描述：请求工具类
 */
public class HttpConstants {
    public static final MediaType TEXT_PLAIN_MEDIA_TYPE = MediaType.parse("text/plain;charset=utf-8");
    public static final MediaType OCTET_STREAM_MEDIA_TYPE = MediaType.parse("application/octet-stream");

    public enum HttpMethod {GET, POST, PUT, PATCH, HEAD, DELETE}
}
