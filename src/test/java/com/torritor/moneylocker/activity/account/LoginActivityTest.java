/*
 * Drives app start and login under Robolectric against a Gateway that is started before each test
 * and stopped after it. It checks where PrepareActivity routes on start, and what password and
 * SMS-code logins do. Each test builds activities directly, types into their fields and clicks
 * buttons. It then reads the Intent the activity started through its shadow, and classOf turns
 * that Intent into a class so routes compare as classes. Replies from the gateway arrive
 * asynchronously, so outcomes are polled with waitFor until a screen or toast appears, and
 * AppConfig.currentAccount is read afterwards as shared global state.
 */
package com.torritor.moneylocker.activity.account;

import static com.torritor.moneylocker.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.gesture.GestureSettings;
import com.torritor.moneylocker.activity.gesture.GestureVerifyActivity;
import com.torritor.moneylocker.activity.main.HomeActivity;
import com.torritor.moneylocker.activity.main.MainTabActivity;
import com.torritor.moneylocker.activity.main.MerchantActivity;
import com.torritor.moneylocker.activity.main.PrepareActivity;
import com.torritor.moneylocker.activity.mycode.MyCodeActivity;
import com.torritor.moneylocker.base.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;

/** App start, and logging in by password or SMS code, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Gateway the app talks to during the test; its recorded requests and issued SMS codes are
     * read back to check what the app sent.
     */
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
    }

    @After
    public void tearDown() {
        AppTestSupport.closeWindows();
        g.stop();
    }

    /**
     * Runs PrepareActivity through its full setup lifecycle and returns the class of the activity
     * it then started, or null when it started none.
     */
    private static Class<?> launch() {
        Activity prepare = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        return classOf(shadowOf(prepare).getNextStartedActivity());
    }

    /**
     * A null intent yields null, so a missing route fails the caller's assertEquals with a clear
     * null value instead of a NullPointerException. An unloadable class name is rethrown as an
     * AssertionError, so the checked exception never has to be declared by the tests.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return intent == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startRoutesToLoginThenMainTabsThenGestureCheck() {
        // With no session yet, the first start goes to LoginActivity.
        assertEquals(LoginActivity.class, launch());
        AppTestSupport.login(g, "100001");
        // After the helper login, the same start skips login and opens the main tabs.
        assertEquals(MainTabActivity.class, launch());
        // Saving a gesture password makes the start route to the gesture check instead of the
        // tabs.
        new GestureSettings(RuntimeEnvironment.getApplication()).savePassword("01258");
        assertEquals(GestureVerifyActivity.class, launch());
        // A login older than 24 hours asks for login again.
        new GestureSettings(RuntimeEnvironment.getApplication()).clearPassword();
        // The gesture is cleared first so that only the stale login decides the route. Twenty-five
        // hours is 25 * 3600 * 1000 = 90,000,000 ms, one hour past the limit, and the L suffix
        // keeps the multiplication in long arithmetic.
        AppConfig.currentAccount.setLast_login_time(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals(LoginActivity.class, launch());
    }

    /**
     * Opens a fresh LoginActivity with the mobile number already typed; the password or code
     * fields are left for the caller.
     */
    private LoginActivity loginScreen(String mobile) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_mobile)).setText(mobile);
        return activity;
    }

    /**
     * Polls until the activity has started something and returns that class. The one-element array
     * lets the lambda keep the Intent it saw, since a lambda can't assign a local variable. If
     * nothing starts, next[0] stays null and the caller's assertEquals fails on a null class.
     */
    private static Class<?> waitForNextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return classOf(next[0]);
    }

    @Test
    public void passwordLoginLandsOnMainTabsWithTheMerchant() {
        LoginActivity activity = loginScreen("13800000001");
        ((EditText) activity.findViewById(R.id.edt_password)).setText("abc123");
        activity.findViewById(R.id.btn_login).performClick();

        // A correct password opens the tabs and finishes the login screen.
        assertEquals(MainTabActivity.class, waitForNextScreen(activity));
        assertTrue(activity.isFinishing());
        assertEquals("100001", AppConfig.currentAccount.getMch_id());
        // The first request the gateway recorded carries login_pass as this fixed 32-hex-digit
        // value rather than the typed text.
        assertEquals("e99a18c428cb38d5f260853678922e03", g.requests.get(0).path("data").path("login_pass").asText());
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ShadowTabHost tabHost = shadowOf(tabs.getTabHost());
        // The home tab is current on open, while the collection tab (收款) and the merchant-centre
        // tab (商户中心) are found by their tag text.
        assertEquals(HomeActivity.class, classOf(shadowOf(tabHost.getCurrentTabSpec()).getContentAsIntent()));
        assertEquals(MyCodeActivity.class, classOf(shadowOf(tabHost.getSpecByTag("收款")).getContentAsIntent()));
        Intent merchantTab = shadowOf(tabHost.getSpecByTag("商户中心")).getContentAsIntent();
        // The merchant screen is built from the tab's own intent, and its name field must show the
        // name the gateway holds for merchant 100001.
        Activity merchant = Robolectric.buildActivity(MerchantActivity.class, merchantTab).setup().get();
        assertEquals("好味小吃", ((TextView) merchant.findViewById(R.id.tv_mch_name)).getText().toString());
    }

    @Test
    public void wrongPasswordStaysWithTheGatewaysMessage() {
        LoginActivity activity = loginScreen("13800000001");
        ((EditText) activity.findViewById(R.id.edt_password)).setText("abc124");
        activity.findViewById(R.id.btn_login).performClick();

        // A wrong password shows the gateway's error toast, starts nothing and leaves the account
        // with no session id.
        assertTrue(waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(AppConfig.currentAccount.getSession_id());
    }

    @Test
    public void smsCodeLoginNeedsTheCodeTheGatewaySent() {
        LoginActivity activity = loginScreen("13800000002");
        activity.findViewById(R.id.btn_send_sms).performClick();
        // Sending the code makes the gateway record one for this number; the test waits for that
        // record rather than for a toast.
        assertTrue(waitFor(() -> g.smsCode("13800000002") != null));

        EditText code = (EditText) activity.findViewById(R.id.edt_code);
        code.setText("wrong");
        // A wrong code keeps the user on the login screen with the code-error toast.
        activity.findViewById(R.id.btn_login_sms).performClick();
        assertTrue(waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The code the gateway actually issued logs in merchant 100002, the account behind this
        // second number.
        code.setText(g.smsCode("13800000002"));
        activity.findViewById(R.id.btn_login_sms).performClick();
        assertEquals(MainTabActivity.class, waitForNextScreen(activity));
        assertEquals("100002", AppConfig.currentAccount.getMch_id());
    }
}
