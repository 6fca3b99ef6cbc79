/*
 * Tests the HTTP layer through HttpManager's JSON and form builders against a local gateway. It
 * covers which ResponseCallback hooks run, in what order and on which thread, and what envelope
 * reaches the gateway. It also covers how failure codes, dead addresses and unreadable replies are
 * routed, and how a multipart upload reports progress and shows a loading dialog. Recorder appends
 * to the shared calls list, which the tests both wait on and compare in full.
 */
package com.torritor.moneylocker.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.callback.UploadCallback;
import com.torritor.moneylocker.view.LoadingDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import gateway.Gateway;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    private Gateway g;
    private Activity activity;
    /**
     * JUnit makes a new test instance per test, so the list starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    /** Records each hook, and whether it ran on the main thread. */
    private class Recorder extends ResponseCallback {
        /**
         * Holds the payload given to onSuccess for later checks.
         */
        JSONObject data;

        void note(String hook) {
            // A hook off the main looper gets an "@bg" suffix, so an expected list without
            // suffixes shows that every hook ran on the main thread.
            calls.add(hook + (Looper.myLooper() == Looper.getMainLooper() ? "" : "@bg"));
        }

        @Override public void onBefore(Request request) { note("before"); }
        @Override public void onSuccess(String msg, JSONObject data) { this.data = data; note("success " + msg); }
        /**
         * Calling super keeps the base class's failure handling, which shows the toast checked
         * below.
         */
        @Override public void onFailure(int code, String msg, JSONObject data) { note("failure " + code); super.onFailure(code, msg, data); }
        @Override public void onException(Exception e) { note("exception"); }
        @Override public void onFinish() { note("finish"); }
    }

    @Before
    public void setUp() throws Exception {
        g = AppTestSupport.startGateway();
        // A random device id keeps a leftover value from passing the envelope check.
        AppConfig.deviceId = UUID.randomUUID().toString();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        g.stop();
    }

    private Recorder send(String action) {
        Recorder cb = new Recorder();
        HttpManager.postJson(activity).setTo("qg_user").setAction(action).putData("mch_id", "100002")
                .setTag(null).setHeaders(null).build().execute(cb);
        // finish is the last hook, so once it appears every hook of this request has run.
        AppTestSupport.waitFor(() -> calls.contains("finish"));
        return cb;
    }

    @Test
    public void jsonRequestCarriesEnvelopeAndSessionAndSucceedsOnMainThread() {
        AppTestSupport.login(g, "100002");
        Recorder cb = send("mchinfo_query");

        ObjectNode req = g.requests.get(g.requests.size() - 1);
        assertEquals("qg_user", req.path("to").asText());
        assertEquals("mchinfo_query", req.path("action").asText());
        assertEquals("100002", req.path("data").path("mch_id").asText());
        // The session block carries both the device id and the logged-in session id.
        assertEquals(AppConfig.deviceId, req.path("session").path("device_id").asText());
        assertEquals(AppConfig.currentAccount.getSession_id(), req.path("session").path("session_id").asText());
        assertEquals(List.of("before", "success 成功", "finish"), calls);
        assertEquals("100002", cb.data.optString("mch_id"));
        // the interceptor logs the body without its session
        String sessionId = AppConfig.currentAccount.getSession_id();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("--> POST") && l.msg.contains("mchinfo_query")));
        // No log line may contain the session id.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(sessionId)));
    }

    @Test
    public void otherCodeReachesOnFailureAndToastsTheMessage() {
        // no login: the stand-in refuses the session
        send("mchinfo_query");
        // The refused session comes back as code 1001 through onFailure, not onException.
        assertEquals(List.of("before", "failure 1001", "finish"), calls);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deadAddressOrUnreadableReplyReachesOnException() throws Exception {
        // Port 0 yields a free port; closing the socket before the request leaves it unbound, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            AppConfig.gateUrl = "http://127.0.0.1:" + s.getLocalPort() + "/gateway";
        }
        send("mchinfo_query");
        assertEquals(List.of("before", "exception", "finish"), calls);

        // Cleared so that the second request's hooks are compared on their own.
        calls.clear();
        AppConfig.gateUrl = g.base() + "/nowhere";// the stand-in's 404 text is no reply
        send("mchinfo_query");
        assertEquals(List.of("before", "exception", "finish"), calls);
    }

    @Test
    public void multipartUploadReportsProgressAndShowsLoading() throws Exception {
        AppTestSupport.login(g, "100002");
        // The gateway answers uploads to /upload with err_code 0, which arrives as the XML body
        // asserted below.
        g.onUpload("/upload", u -> Collections.singletonMap("err_code", "0"));
        File photo = File.createTempFile("photo", ".png");
        // 200 KiB of random bytes; seed 1 makes them the same on every run.
        byte[] bytes = new byte[200 * 1024];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        List<long[]> progress = new ArrayList<>();
        String[] reply = new String[1];

        HttpManager.postForm(activity).setUrl(AppConfig.uploadFilesUrl)
                .addParam("file_name", "100002_1.png").addParam("mch_id", "100002")
                .addFile("upload_file", "100002_1.png", photo).showLoading(true).build()
                .execute(new UploadCallback() {
                    @Override
                    public void onProgress(long written, long total) {
                        progress.add(new long[]{written, total});
                    }

                    @Override
                    public void onSuccess(String body) {
                        reply[0] = body;
                    }
                });
        // The loading dialog appears while the upload runs.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        AppTestSupport.waitFor(() -> reply[0] != null);

        assertEquals("<xml><err_code>0</err_code></xml>", reply[0]);
        // It is dismissed once the reply arrives.
        assertFalse(dialog.isShowing());
        Gateway.Upload u = g.uploads.get(0);
        assertEquals("100002", u.fields.get("mch_id"));
        assertEquals("upload_file", u.fileField);
        assertArrayEquals(bytes, u.bytes);
        // More than one progress report shows the body was reported as it was written.
        assertTrue(progress.size() > 1);
        long[] last = progress.get(progress.size() - 1);
        // The total exceeds the file size because it counts the whole multipart body, fields and
        // part headers included; the final report has written equal to total.
        assertTrue(last[1] > bytes.length);
        assertEquals(last[1], last[0]);
    }
}
