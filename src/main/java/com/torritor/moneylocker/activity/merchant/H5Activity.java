/*
 * Shows a web page whose address comes from the "page" intent extra, with the title from the
 * "title" extra. The WebView runs JavaScript without cache, shows load progress and can take its
 * title from loaded pages. Suppose a page on the same scheme, host and port as the start address
 * navigates to a URL containing app_get_session.action. That navigation is stopped, and the
 * merchant id, session id and device id go to the page's init function instead. Back closes the
 * screen once the current page is under the start address and otherwise steps back in history;
 * downloads go to another app.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class H5Activity extends BaseActivity {

    private LinearLayout backLayout;
    private WebView webView;
    private ProgressBar progressBar;

    private JSONObject initParams;
    private String pageUrl = "";
    /**
     * Set only when a page finishes loading; the back key compares it with pageUrl.
     */
    private String currentUrl = "";

    private void initWebView(){
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(100);

        webView = (WebView) findViewById(R.id.webView);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        // Pages that declare no charset are decoded as GBK.
        webView.getSettings().setDefaultTextEncodingName("GBK");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView webView, String url) {
                currentUrl = url;
                progressBar.setVisibility(View.GONE);
                // Titles containing the fixed marker string are not applied, so the title from the
                // intent stays.
                if(!webView.getTitle().contains("h5.example"))
                    setTitleText(webView.getTitle());
                super.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                LogUtil.tagInfo("onReceivedError","errorCode="+errorCode);
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                return super.shouldInterceptRequest(webView, url);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
                return super.shouldOverrideKeyEvent(webView, keyEvent);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // The origin check uses the WebView's current URL, not the requested one, so only
                // a page from the start origin gets the session data. Returning true keeps the
                // WebView from loading that URL.
                if(url.contains("app_get_session.action") && isPageOrigin(webView.getUrl())) {
                    // initParams is written into the call as a JSON object literal, so the page
                    // receives it as one object argument.
                    H5Activity.this.webView.loadUrl("javascript:init("+initParams.toString()+")");
                    return true;
                } else
                    return super.shouldOverrideUrlLoading(webView, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(webView, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hands the download URL to whichever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // This is a prefix test, so pageUrl followed by a query string or a deeper
                    // path also closes the screen. Before the first page finishes, currentUrl is
                    // empty and only history navigation applies.
                    if(currentUrl.startsWith(pageUrl)) {
                        finish();
                        handled = true;
                    }
                    else if(webView.canGoBack()) {
                        webView.goBack();
                        handled =true;
                    }
                }
                // Returning false lets other handlers act on keys this listener does not consume.
                return handled;
            }
        });
    }

    /**
     * Compares scheme and host case-insensitively and ports exactly. getPort gives -1 when no port
     * is written, so the same https address with and without an explicit 443 counts as two
     * origins. A null URL, or one with no scheme or host, gives false.
     */
    private boolean isPageOrigin(String url) {
        if (url == null || pageUrl == null)
            return false;
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(pageUrl);
        return target.getScheme() != null && target.getHost() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    @Override
    protected void onViewClick(View v) {
        if(v.equals(backLayout))
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.h5_layout);

        setTitleText(getIntent().getStringExtra("title"));

        pageUrl = getIntent().getStringExtra("page");

        // Built before the first load, so it is ready when the page asks for it. device_id takes
        // AppConfig.deviceId.
        initParams = new JSONObject();
        try {
            initParams.put("mch_id", AppConfig.currentAccount.getMch_id());
            initParams.put("session_id", AppConfig.currentAccount.getSession_id());
            initParams.put("device_id", AppConfig.deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must come before loadUrl, since webView is assigned here.
        initWebView();

        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView; the check covers the case where webView was never set.
        if (webView != null)
            webView.destroy();
    }
}
