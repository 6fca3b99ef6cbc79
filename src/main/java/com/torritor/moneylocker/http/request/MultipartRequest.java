/*
 * Builds a multipart/form-data POST from string fields and files, sending each file as an
 * octet-stream part. When the callback is an UploadCallback, the body is wrapped so that every
 * chunk OkHttp writes is counted. Each count goes to onProgress on HttpManager's main handler,
 * with the total taken from the body's content length.
 */
package com.torritor.moneylocker.http.request;

import com.torritor.moneylocker.http.HttpConstants;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.builder.PostFormBuilder;
import com.torritor.moneylocker.http.callback.ResultCallback;
import com.torritor.moneylocker.http.callback.UploadCallback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 功能描述：表单请求（上传文件），文件按 octet-stream 发送
 */
public class MultipartRequest extends HttpRequest {
    private Map<String, String> params;
    /**
     * Must not be null: buildBody loops over it without a check.
     */
    private List<PostFormBuilder.FileInfo> files;

    public MultipartRequest(String url, Object tag, Map<String, String> params, List<PostFormBuilder.FileInfo> files, Map<String, String> headers) {
        super(url, tag, headers);
        this.params = params;
        this.files = files;
    }

    @Override
    protected RequestBody buildBody(ResultCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            // Each key becomes one text part, in the map's iteration order.
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key));
            }
        }
        for (PostFormBuilder.FileInfo info : files) {
            // The part is named info.name and carries info.filename as its file name; the file's
            // bytes are read when the body is written, not here.
            builder.addFormDataPart(info.name, info.filename, RequestBody.create(HttpConstants.OCTET_STREAM_MEDIA_TYPE, info.file));
        }
        MultipartBody body = builder.build();
        // Any other callback gets the plain body, so only uploads get progress reports.
        return callback instanceof UploadCallback ? new ProgressBody(body, (UploadCallback) callback) : body;
    }

    /**
     * Counts the bytes written and reports them to the callback on the main thread.
     */
    private static class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final UploadCallback callback;

        ProgressBody(RequestBody body, UploadCallback callback) {
            this.body = body;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The total is read once before writing; every report pairs the running count with it.
            final long total = contentLength();
            // The forwarding sink sees every byte the wrapped body writes, on OkHttp's thread,
            // before it passes them to the real sink.
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    // byteCount is what was just passed on, so written is the running total. For
                    // example, chunks of 8192 and 1808 bytes report 8192 and then 10000, each out
                    // of 10000.
                    written += byteCount;
                    // Copied into a final local because the posted lambda runs later, when written
                    // may already have grown.
                    final long current = written;
                    HttpManager.getInstance().getHandler().post(() -> callback.onProgress(current, total));
                }
            });
            body.writeTo(counting);
            // Needed because Okio.buffer holds bytes back. Without the flush, the tail of the body
            // would not reach the real sink and the last progress report would be missing.
            counting.flush();
        }
    }
}
