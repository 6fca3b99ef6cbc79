/*
 * Writes a successful HTTP response body to dir/fileName and returns a Runnable that passes that
 * file to onDownloaded. Any file already at that path is replaced. When and on which thread the
 * Runnable runs is decided by ResultCallback.
 */
package com.torritor.moneylocker.http.callback;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 功能描述：下载回调，回复写入 dir/fileName 后调用 onDownloaded
 */
public abstract class FileDownloadCallback extends ResultCallback {
    private String dir;
    private String fileName;

    /**
     * The third argument's meaning shows nowhere (its one caller passes false); it is not used.
     */
    public FileDownloadCallback(String dir, String fileName, boolean b) {
        this.dir = dir;
        this.fileName = fileName;
    }

    @Override
    public Runnable parseResponse(Response response) throws Exception {
        // an error page must not become the file
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
        }
        final File file = new File(dir, fileName);
        // The body is copied through a buffer in chunks instead of being held in memory all at
        // once.
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        sink.writeAll(response.body().source());
        // Closing flushes the buffer, so the file is complete before onDownloaded can see it.
        sink.close();
        return () -> onDownloaded(file);
    }

    public abstract void onDownloaded(File file);
}
