/*
 * Collects a URL, text parameters and files, then hands them to a MultipartRequest inside a
 * RequestCall along with the loading and session flags. Parameters and files keep the order in
 * which they were added.
 */
package com.torritor.moneylocker.http.builder;

import android.content.Context;

import com.torritor.moneylocker.http.request.MultipartRequest;
import com.torritor.moneylocker.http.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 功能描述：表单请求构造器（上传文件）
 */
public class PostFormBuilder extends RequestBuilder<PostFormBuilder> {
    private List<FileInfo> files = new ArrayList<FileInfo>();
    /**
     * Set by setNeedsSession and passed as RequestCall's fourth argument; the inherited
     * needsSession, which nothing in this builder sets, is passed as the third.
     */
    private boolean needsSession2;
    private boolean showLoading;

    public PostFormBuilder(Context context) {
        super(context);
    }

    public PostFormBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The map is created on first use as a LinkedHashMap; adding a name that already exists
     * replaces its value but keeps its first position.
     */
    public PostFormBuilder addParam(String name, String value) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(name, value);
        return this;
    }

    /**
     * Files go into a list, so the same name can be added more than once and each entry is kept.
     */
    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new FileInfo(name, filename, file));
        return this;
    }

    public PostFormBuilder setNeedsSession(boolean needsSession) {
        this.needsSession2 = needsSession;
        return this;
    }

    public PostFormBuilder showLoading(boolean showLoading) {
        this.showLoading = showLoading;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(context, new MultipartRequest(url, tag, params, files, headers), needsSession, needsSession2).showLoading(showLoading);
    }

    /**
     * A non-static inner class, so each FileInfo holds a reference to the builder that created it.
     */
    public class FileInfo {
        public String name;
        public String filename;
        public File file;

        public FileInfo(String name, String filename, File file) {
            this.name = name;
            this.filename = filename;
            this.file = file;
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    "name='" + name + '\'' +
                    ", filename='" + filename + '\'' +
                    ", file=" + file +
                    '}';
        }
    }
}
