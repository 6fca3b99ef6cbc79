/*
 * Covers the forgotten login password, the change from settings, the withdrawal password reset and
 * the first login password set during activation. The flows pass from PasswordActivity (SMS code),
 * through IDVerifyActivity (name, ID and bank card) for forgotten or reset passwords, to
 * PwdSetActivity. The helpers follow each flow by taking every started intent from the application
 * shadow and building the next screen from it, so steps must run in the order the screens start
 * one another. Outcomes are checked against the hashes the gateway stores and by logging in again
 * through LoginController.
 */
package com.torritor.moneylocker.activity.account.password;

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
import com.torritor.moneylocker.activity.account.LoginActivity;
import com.torritor.moneylocker.activity.account.LoginController;
import com.torritor.moneylocker.activity.main.MainTabActivity;
import com.torritor.moneylocker.activity.merchant.BindCardActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.Md5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;

/** Forgot, change and first-time setting of the login and withdrawal passwords. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {
    private Gateway g;
    /**
     * Application shadow whose queue of started intents next and nextIntent drain, one intent per
     * call.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppTestSupport.closeWindows();
        g.stop();
    }

    /** Waits for the next activity a screen starts and builds it. */
    private Activity next(Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        assertTrue(AppTestSupport.waitFor(() -> (started[0] = app.getNextStartedActivity()) != null));
        // The started intent must name the expected class, so a wrong route fails here rather than
        // in the following step.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /**
     * Same wait as in next, but it returns the raw intent for checks on its target, extras or
     * flags.
     */
    private Intent nextIntent() {
        Intent[] started = new Intent[1];
        assertTrue(AppTestSupport.waitFor(() -> (started[0] = app.getNextStartedActivity()) != null));
        return started[0];
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** PasswordActivity: asks for the SMS code and sends it back with find_pass_req. */
    private void smsStep(Activity a, String mobile, boolean right) {
        // The code held before sending is kept so that the wait below ends only when a new one is
        // issued, not on a code left from an earlier step.
        String old = g.smsCode(mobile);
        a.findViewById(R.id.btn_send_sms).performClick();
        assertTrue(AppTestSupport.waitFor(() -> g.smsCode(mobile) != null && !g.smsCode(mobile).equals(old)));
        // A wrong attempt types 000000, or 111111 when the issued code is itself 000000, so the
        // entry always differs from the real code.
        type(a, R.id.edt_sms, right ? g.smsCode(mobile) : "000000".equals(g.smsCode(mobile)) ? "111111" : "000000");
        a.findViewById(R.id.btn_next).performClick();
    }

    /** Logs in through the app's controller; returns the reply's err_code ("0" on success). */
    private String login(String mobile, String password) {
        // The array receives the outcome from the callback; null means no reply has come yet.
        String[] code = new String[1];
        // A bare Activity hosts the controller, so no login screen is involved.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The password is hashed with Md5Util before it is handed to the controller.
        new LoginController(host).loginWithCallback(mobile, Md5Util.md5(password), new ResponseCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                code[0] = "0";
            }

            @Override
            public void onFailure(int c, String msg, JSONObject data) {
                // A failure returns its numeric code as text, such as 1005 below for a password
                // that no longer matches.
                code[0] = "" + c;
            }
        });
        assertTrue(AppTestSupport.waitFor(() -> code[0] != null));
        return code[0];
    }

    @Test
    public void forgotLoginPasswordResetsItAndReturnsToLogin() {
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        // The arguments 1 and 5 are the same values the next test passes as param_type_pwd and
        // param_type_operate.
        PasswordActivity.start(login, 1, 5);
        Activity sms = next(PasswordActivity.class);
        type(sms, R.id.edt_phone, "13800000001");
        smsStep(sms, "13800000001", true);

        Activity id = next(IDVerifyActivity.class);
        // The ID step's title shows that this is the forgot-password flow.
        assertEquals("忘记密码", ((TextView) id.findViewById(R.id.title_text)).getText().toString());
        type(id, R.id.edt_username, "张三");
        type(id, R.id.edt_userid, "440301199001011234");
        type(id, R.id.edt_userbankcard, "6225880000001234");
        id.findViewById(R.id.btn_next).performClick();

        Activity set = next(PwdSetActivity.class);
        type(set, R.id.edt_new_password, "newpass2026");
        type(set, R.id.edt_affirm_password, "newpass2026");
        set.findViewById(R.id.btn_next).performClick();

        Intent back = nextIntent();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("showPwdResetToast", false));
        // On success the login screen is started with FLAG_ACTIVITY_CLEAR_TOP set and
        // showPwdResetToast true.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The new password logs in and the old one now fails with 1005.
        assertEquals("0", login("13800000001", "newpass2026"));
        assertEquals("1005", login("13800000001", "abc123"));
    }

    @Test
    public void forgotPasswordRefusesEmptyFieldsWrongCodeAndWrongIdentity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class)
                .putExtra("param_type_pwd", 1).putExtra("param_type_operate", 5);
        Activity sms = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        // A missing phone number blocks sending, and a missing code blocks next; both are refused
        // at once with a toast.
        sms.findViewById(R.id.btn_send_sms).performClick();
        assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast());
        type(sms, R.id.edt_phone, "13800000001");
        sms.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入短信验证码！", ShadowToast.getTextOfLatestToast());

        // A wrong code gets the code-error toast and starts nothing.
        smsStep(sms, "13800000001", false);
        assertTrue(AppTestSupport.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(app.getNextStartedActivity());

        smsStep(sms, "13800000001", true);
        Activity id = next(IDVerifyActivity.class);
        // Empty ID fields are refused with the name prompt first.
        id.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入注册姓名", ShadowToast.getTextOfLatestToast());
        type(id, R.id.edt_username, "张三");
        type(id, R.id.edt_userid, "440301199001011234");
        // A bank card that doesn't match the account's record is refused with 身份信息不符, and nothing
        // is started.
        type(id, R.id.edt_userbankcard, "6225880000009999");
        id.findViewById(R.id.btn_next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "身份信息不符".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void changeLoginPasswordFromSettings() throws Exception {
        AppTestSupport.login(g, "100001");
        Activity types = Robolectric.buildActivity(PasswordTypeActivity.class).setup().get();
        // From settings, the login-password entry opens PasswordOperateActivity, whose modify
        // option opens the SMS step titled 登录密码修改.
        types.findViewById(R.id.password_login).performClick();
        Activity operate = next(PasswordOperateActivity.class);
        operate.findViewById(R.id.password_modify).performClick();
        Activity sms = next(PasswordActivity.class);
        assertEquals("登录密码修改", ((TextView) sms.findViewById(R.id.title_text)).getText().toString());
        smsStep(sms, "13800000001", true);

        // Changing the password skips the identity step, so the SMS step leads straight to
        // PwdSetActivity.
        Activity set = next(PwdSetActivity.class);
        type(set, R.id.edt_password_old, "abc123");
        type(set, R.id.edt_new_password, "changed2026");
        type(set, R.id.edt_affirm_password, "changed2027");
        // A confirmation that differs from the new password is refused at once with a toast.
        set.findViewById(R.id.btn_next).performClick();
        assertEquals("请确认两次输入的密码一致！", ShadowToast.getTextOfLatestToast());
        type(set, R.id.edt_affirm_password, "changed2026");
        set.findViewById(R.id.btn_next).performClick();

        Activity done = next(SetSuccessActivity.class);
        assertEquals("登录密码设置成功！", ((TextView) done.findViewById(R.id.tv_set_success)).getText().toString());
        // The gateway now stores the hash of the new password, and the old one fails with 1005.
        assertEquals(Md5Util.md5("changed2026"), g.merchant("100001").path("login_pass").asText());
        assertEquals("1005", login("13800000001", "abc123"));
        // The success screen's next button returns to the main tabs.
        done.findViewById(R.id.next).performClick();
        assertEquals(MainTabActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void resetWithdrawalPasswordNeedsSixDigitsAndIdentity() throws Exception {
        AppTestSupport.login(g, "100001");
        // Type 2 opens the operate screen for the withdrawal password, whose reset option leads to
        // the SMS and identity steps.
        PasswordOperateActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), 2);
        Activity operate = next(PasswordOperateActivity.class);
        operate.findViewById(R.id.password_reset).performClick();
        smsStep(next(PasswordActivity.class), "13800000001", true);
        Activity id = next(IDVerifyActivity.class);
        type(id, R.id.edt_username, "张三");
        type(id, R.id.edt_userid, "440301199001011234");
        type(id, R.id.edt_userbankcard, "6225880000001234");
        id.findViewById(R.id.btn_next).performClick();

        Activity set = next(PwdSetActivity.class);
        type(set, R.id.edt_new_password, "12345");
        type(set, R.id.edt_affirm_password, "12345");
        // Five digits are refused as a wrong length, while the six that follow are accepted.
        set.findViewById(R.id.btn_next).performClick();
        assertEquals("密码长度有误！", ShadowToast.getTextOfLatestToast());
        type(set, R.id.edt_new_password, "654321");
        type(set, R.id.edt_affirm_password, "654321");
        set.findViewById(R.id.btn_next).performClick();

        Activity done = next(SetSuccessActivity.class);
        assertEquals("提现密码设置成功！", ((TextView) done.findViewById(R.id.tv_set_success)).getText().toString());
        // The withdrawal password is stored as pay_pass, separate from login_pass.
        assertEquals(Md5Util.md5("654321"), g.merchant("100001").path("pay_pass").asText());
    }

    @Test
    public void firstLoginPasswordDuringActivationContinuesToTarget() throws Exception {
        AppTestSupport.login(g, "100003");
        // startWithFlag receives 1, 3, the class to continue to, and "1"; the title then confirms
        // the first-time set screen.
        PwdSetActivity.startWithFlag(Robolectric.buildActivity(Activity.class).setup().get(), 1, 3, BindCardActivity.class, "1");
        Activity set = next(PwdSetActivity.class);
        assertEquals("设置登录密码", ((TextView) set.findViewById(R.id.title_text)).getText().toString());
        type(set, R.id.edt_new_password, "first2026");
        type(set, R.id.edt_affirm_password, "first2026");
        set.findViewById(R.id.btn_next).performClick();

        // Saving continues to BindCardActivity, finishes the set screen, sets hasLoginPass to 1 on
        // the cached account, and the new password logs in.
        assertEquals(BindCardActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(set.isFinishing());
        assertEquals(1, AppConfig.currentAccount.getHasLoginPass());
        assertEquals(Md5Util.md5("first2026"), g.merchant("100003").path("login_pass").asText());
        assertEquals("0", login("13800000003", "first2026"));
    }
}
