/*
 * Exercises the gesture lock against a Gateway started for each test with 100001 logged in. It
 * covers drawing a new pattern twice, unlocking at start, failing five times, forgetting the
 * pattern, and the manager's trace, modify, reset and close actions. Patterns are drawn by sending
 * synthetic touch events to the first child of gesture_container and then idling the main looper.
 * Screens started by another screen are built from the captured intent, results are fed back with
 * receiveResult, and stored state is read through fresh GestureSettings instances.
 */
package com.torritor.moneylocker.activity.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.LoginActivity;
import com.torritor.moneylocker.activity.main.MainTabActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.util.AndroidUtil;
import com.torritor.moneylocker.util.Md5Util;
import com.torritor.moneylocker.view.gesture.LockIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import gateway.Gateway;

/** Setting, using and managing the gesture lock. */
@RunWith(RobolectricTestRunner.class)
public class GestureJobsTest {
    private Gateway g;
    /**
     * The application's shadow, used to poll for activities started by any screen.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /** Draws the digits (nodes 1-9, row by row) on the screen's pattern and lets it reset. */
    private static void draw(Activity a, String digits) {
        View view = ((ViewGroup) a.findViewById(R.id.gesture_container)).getChildAt(0);
        // Pattern nodes sit on a grid of cells one quarter of the screen width wide, three per
        // row.
        int cell = AndroidUtil.getScreenSize(a)[0] / 4;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < digits.length(); i++) {
            int n = digits.charAt(i) - '1';
            // For digit 5, n = 4, which is column 1 and row 1. That gives x = 1.5 cell + cell / 6
            // and y = 1.5 cell.
            float x = (n % 3) * cell + cell / 2f + cell / 6f;
            float y = (n / 3) * cell + cell / 2f;
            // The first node starts the stroke, the others extend it, and an UP at the last node
            // ends it. All events share one timestamp.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == digits.length() - 1) {
                view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent nextIntent() {
        // getNextStartedActivity removes the intent it returns, so a one-element array carries
        // that single read out of the lambda.
        Intent[] started = new Intent[1];
        assertTrue(AppTestSupport.waitFor(() -> (started[0] = app.getNextStartedActivity()) != null));
        return started[0];
    }

    private static ActivityController<GestureVerifyActivity> verify(String type) {
        // verifyType selects the flow: the tests pass login, and the manager sends modifyGesture
        // and closeGesture.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GestureVerifyActivity.class).putExtra("verifyType", type);
        return Robolectric.buildActivity(GestureVerifyActivity.class, i).setup();
    }

    @Test
    public void setPatternTwiceWithMismatchHandling() {
        GestureEditActivity a = Robolectric.buildActivity(GestureEditActivity.class).setup().get();
        // Four nodes is one short of the five-node minimum, so nothing is kept and the first step
        // repeats.
        draw(a, "1236");
        assertEquals("最少链接5个点, 请重新输入", text(a, R.id.text_tip));
        draw(a, "12369");
        assertEquals("请再次绘制手势密码", text(a, R.id.text_tip));
        // A second pattern that differs is rejected, and the next draw is still compared with
        // 12369.
        draw(a, "14789");
        assertEquals("与上一次绘制不一致，请重新绘制", text(a, R.id.text_tip));
        draw(a, "12369");
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        GestureSettings settings = new GestureSettings(a);
        assertTrue(settings.isGestureEnabled());
        // Only the MD5 of the digit string is stored.
        assertEquals(Md5Util.md5("12369"), settings.getPassword());

        // an indicator made in code has no node pictures and takes the default size
        LockIndicator made = new LockIndicator(a);
        // measure(0, 0) passes UNSPECIFIED specs of size 0, so the checked width is the view's own
        // choice.
        made.measure(0, 0);
        assertEquals(0, made.getMeasuredWidth());
    }

    @Test
    public void unlockAtStartLogsInByGesture() throws Exception {
        // The device id is registered in the merchant's devices list in the gateway, and the
        // pattern is saved, before the screen opens.
        AppConfig.deviceId = "device-1";
        g.merchant("100001").withArray("devices").add("device-1");
        new GestureSettings(RuntimeEnvironment.getApplication()).savePassword("12369");
        GestureVerifyActivity a = verify("login").get();
        assertEquals("138****0001", text(a, R.id.text_phone_number));
        draw(a, "12369");
        assertEquals(MainTabActivity.class.getName(), nextIntent().getComponent().getClassName());
        // The login request is found by its action, and figure_login must be sent as 1.
        JsonNode login = g.requests.stream().filter(r -> "login_by_pass".equals(r.path("action").asText())).findFirst().get();
        assertEquals(1, login.path("data").path("figure_login").asInt());
    }

    @Test
    public void fiveWrongPatternsAndForgotGestureGoBackToLogin() {
        new GestureSettings(RuntimeEnvironment.getApplication()).savePassword("12369");
        GestureVerifyActivity a = verify("login").get();
        // Each wrong pattern lowers the chances left, which read 4, 3, 2 and 1 after the first
        // four tries.
        for (int i = 1; i < 5; i++) {
            draw(a, "14789");
            assertEquals("校验密码错误，还有" + (5 - i) + "次机会", text(a, R.id.text_tip));
        }
        // The fifth wrong pattern opens a dialog instead of a tip, and its OK button leads to the
        // login screen.
        draw(a, "14789");
        Dialog tooMany = ShadowDialog.getLatestDialog();
        assertEquals("手势密码错误次数过多，请重新登录", ((TextView) tooMany.findViewById(R.id.dialogMessage_tv)).getText().toString());
        tooMany.findViewById(R.id.dialog_ok_btn).performClick();
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());

        // On a fresh verify screen, the forget link asks for confirmation first, and confirming
        // disables the gesture.
        GestureVerifyActivity b = verify("login").get();
        b.findViewById(R.id.text_forget_gesture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertFalse(new GestureSettings(b).isGestureEnabled());
    }

    @Test
    public void manageSwitchOffChangeTraceAndResetByLoginPassword() {
        new GestureSettings(RuntimeEnvironment.getApplication()).savePassword("12369");
        ActivityController<GestureManagerActivity> c = Robolectric.buildActivity(GestureManagerActivity.class).setup();
        GestureManagerActivity m = c.get();
        Switch trace = m.findViewById(R.id.aswitch2);
        // Turning the trace switch off is stored at once, without any verification.
        trace.setChecked(false);
        assertFalse(new GestureSettings(m).isTraceShown());

        // Modify first verifies the current pattern. Only a RESULT_OK handed back to the manager
        // opens the edit screen.
        m.findViewById(R.id.layout_gesture_modify).performClick();
        Intent modify = nextIntent();
        assertEquals("modifyGesture", modify.getStringExtra("verifyType"));
        GestureVerifyActivity v = Robolectric.buildActivity(GestureVerifyActivity.class, modify).setup().get();
        draw(v, "12369");
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        // receiveResult matches the started intent to its request, as if the verify screen had
        // returned.
        shadowOf(m).receiveResult(modify, Activity.RESULT_OK, null);
        assertEquals(GestureEditActivity.class.getName(), nextIntent().getComponent().getClassName());

        m.findViewById(R.id.layout_gesture_reset).performClick();
        Intent reset = nextIntent();
        VerifyLoginPwdActivity p = Robolectric.buildActivity(VerifyLoginPwdActivity.class, reset).setup().get();
        p.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
        ((EditText) p.findViewById(R.id.edt_pwd)).setText("wrong1");
        p.findViewById(R.id.btn_next).performClick();
        // A wrong password goes to the gateway, and the gateway's error message is shown as a
        // toast.
        assertTrue(AppTestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        ((EditText) p.findViewById(R.id.edt_pwd)).setText("abc123");
        p.findViewById(R.id.btn_next).performClick();
        // The accepted password finishes the screen with RESULT_OK.
        assertTrue(AppTestSupport.waitFor(p::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        ((Switch) m.findViewById(R.id.aswitch)).setChecked(false);
        // Switching the gesture off first starts verification with closeGesture. Once RESULT_OK
        // comes back, the gesture is disabled and the stored password is removed.
        Intent close = nextIntent();
        assertEquals("closeGesture", close.getStringExtra("verifyType"));
        shadowOf(m).receiveResult(close, Activity.RESULT_OK, null);
        assertFalse(new GestureSettings(m).isGestureEnabled());
        assertNull(new GestureSettings(m).getPassword());
    }
}
