/*
 * Helpers shared by the Robolectric tests. They start a Gateway and point the app at it, set up a
 * logged-in account, and run the main looper until asynchronous replies have been delivered. They
 * also remove windows between tests and trigger pull-to-refresh. startGateway must come before
 * login, since login asks that Gateway for the merchant and a session.
 */
package com.torritor.moneylocker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.helper.SettleCardLoader;
import com.torritor.moneylocker.util.PrefsStore;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import gateway.Gateway;

/**
 * Shared test support: the gateway stand-in, a logged-in account, waiting for replies.
 */
public class AppTestSupport {

    /**
     * Starts a stand-in on a free loopback port and points every AppConfig address at it. The
     * loaders' caches belong to the previous stand-in, so they are marked stale. Stop it with g.stop().
     */
    public static Gateway startGateway() {
        try {
            Gateway g = Gateway.start();
            AppConfig.setBaseUrl(g.base());
            // needRefresh is a static flag, so without this the loaders would carry data from one
            // test into the next.
            MerchantInfoLoader.needRefresh = true;
            SettleCardLoader.needRefresh = true;
            return g;
        } catch (IOException e) {
            // Rethrown unchecked so that tests can call this without declaring IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets AppConfig.currentAccount as LoginController leaves it after a login of the merchant: a
     * session issued by the stand-in, the login reply's fields and the merchant info, saved to prefs.
     */
    public static void login(Gateway g, String mchId) {
        ObjectNode m;
        try {
            // Reads the merchant record the Gateway holds; an unknown id fails with Gateway.Fail,
            // which is rethrown as IllegalArgumentException.
            m = g.merchant(mchId);
        } catch (Gateway.Fail e) {
            throw new IllegalArgumentException(e);
        }
        AppConfig.currentAccount.setMch_id(mchId);
        // The session is issued by the same Gateway that will check it on later requests.
        AppConfig.currentAccount.setSession_id(g.issueSession(mchId));
        AppConfig.currentAccount.setMobile(m.path("mobile").asText());
        AppConfig.currentAccount.setAgentType(m.path("agent_type").asText());
        AppConfig.currentAccount.setLast_login_time(System.currentTimeMillis());
        // asInt(-1) makes a missing status -1 rather than 0. The other int fields default to 0
        // when missing, and the text fields to "".
        AppConfig.currentAccount.setStatus(m.path("status").asInt(-1));
        AppConfig.currentAccount.setHasLoginPass(m.path("has_login_pass").asInt());
        AppConfig.currentAccount.setHasPayPass(m.path("has_pay_pass").asInt());
        AppConfig.currentAccount.setMch_name(m.path("mch_abbr").asText());
        AppConfig.currentAccount.setRns_flag(m.path("rns_flag").asInt());
        AppConfig.currentAccount.setMch_type(m.path("mch_type").asInt());
        PrefsStore.saveCurrentAccount(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper's tasks until the condition holds or about 5 s have passed (replies
     * arrive on OkHttp threads and are posted to the main looper). Returns whether it held.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, because replies come from real OkHttp
        // threads.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // idle runs every task already posted to the main looper, such as RequestCall's result
            // Runnables, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a condition met in the last round still returns
            // true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep gives OkHttp's threads time to post more work before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt status so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Takes the windows the test left open off the window manager. Home's banner timer and the SMS
     * countdown go on ticking on their own threads; with the windows gone, a late tick lays nothing
     * out during the next test's start, before its application exists.
     */
    public static void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Copied because removeView changes the window list while the loop runs.
        for (View root : new ArrayList<>(windows.getWindowViews())) {
            // true removes the view at once rather than on a later looper pass.
            windows.removeView(root, true);
        }
    }

    /** Pull-to-refresh: calls the refresh listener the screen gave its SwipeRefreshLayout. */
    public static void refresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // mListener is the private field that holds the listener given to setOnRefreshListener; it
        // is read by reflection because the class has no getter for it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Set first, as a real pull would, so the screen's listener sees the layout already
        // refreshing and can turn that off when done.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }
}
