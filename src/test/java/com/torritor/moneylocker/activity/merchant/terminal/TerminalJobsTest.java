/*
 * Drives the terminal-merchant screens through Robolectric against a gateway logged in as merchant
 * 100001, and checks both the widgets and the gateway's JSON state. Each test gets its own gateway
 * from setUp, and tearDown stops it. Screens are reached as a user would reach them: a row of
 * ManageTerminalMerchantActivity is clicked, and the helpers shared with AgentJobsTest build the
 * started activity. Every step that waits on a request goes through AppTestSupport.waitFor before
 * anything is asserted.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import static com.torritor.moneylocker.activity.merchant.agent.AgentJobsTest.dialogText;
import static com.torritor.moneylocker.activity.merchant.agent.AgentJobsTest.feeRate;
import static com.torritor.moneylocker.activity.merchant.agent.AgentJobsTest.next;
import static com.torritor.moneylocker.activity.merchant.agent.AgentJobsTest.open;
import static com.torritor.moneylocker.activity.merchant.agent.AgentJobsTest.rate;
import static com.torritor.moneylocker.activity.merchant.agent.AgentJobsTest.rows;
import static com.torritor.moneylocker.activity.merchant.agent.AgentJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fasterxml.jackson.databind.JsonNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.mycode.MyCodeTest;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gateway.Gateway;

/** Issue 8 jobs 5-7 (default rates, registration codes, their history) from the terminal hub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalJobsTest {
    /**
     * The tests read its state field directly, and one test writes to it, to check what the app's
     * requests stored.
     */
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        // Every test acts as merchant 100001, which is why stored defaults and code stock are read
        // under that key.
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * Opens the screen behind the given hub row and waits until the wx_t1 rate text is non-empty,
     * meaning the rates have arrived; asserting before that would read an empty field.
     */
    private <T extends android.app.Activity> T openLoaded(int row, Class<T> cls) {
        T a = open(ManageTerminalMerchantActivity.class, row, cls);
        assertTrue(AppTestSupport.waitFor(() -> text(a.findViewById(R.id.wx_t1), R.id.rate).length() > 0));
        return a;
    }

    @Test
    public void defaultRatesForUnassignedCodesAreStoredAndOffered() {
        QrCodeRateSettingActivity a = openLoaded(R.id.qrCodeSettingLayout, QrCodeRateSettingActivity.class);
        // 0.38 is what wx_t1 shows before any default is saved; the registration-code test expects
        // the same value for an untouched channel.
        assertEquals("0.38", text(a.findViewById(R.id.wx_t1), R.id.rate));
        rate(a, R.id.zfb_t1, "0.42");
        a.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "默认费率设置成功".equals(dialogText())));
        // Rates are stored as hundredths of the shown percentage and keyed by channel: the 0.42
        // typed for zfb_t1 is saved as "42" under key "1".
        assertEquals("42", feeRate(g.state.path("term_fee_defaults").path("100001"), "1"));

        TerminalMerchantRateActivity t = openLoaded(R.id.terminalMerchantCodeLayout, TerminalMerchantRateActivity.class);
        // The registration-code screen shows the default that was just saved, so zfb_t1 reads 0.42
        // there too.
        assertEquals("0.42", text(t.findViewById(R.id.zfb_t1), R.id.rate));
    }

    @Test
    public void ratesAreSentAsRoundedHundredths() {
        QrCodeRateSettingActivity a = openLoaded(R.id.qrCodeSettingLayout, QrCodeRateSettingActivity.class);
        View wx = a.findViewById(R.id.wx_t1);
        // Each plus click raises the rate by 0.01, so 19 clicks take 0.38 to 0.57; the stored "57"
        // below checks that the value is sent as whole hundredths.
        for (int i = 0; i < 19; i++) {
            wx.findViewById(R.id.plus).performClick();
        }
        assertEquals("0.57", text(wx, R.id.rate));
        rate(a, R.id.wx_d0, "1.13");
        rate(a, R.id.zfb_d0, "0.58");
        a.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "默认费率设置成功".equals(dialogText())));
        JsonNode stored = g.state.path("term_fee_defaults").path("100001");
        // Key "0" is wx_t1, "2" is wx_d0 and "3" is zfb_d0, so 0.57, 1.13 and 0.58 become 57, 113
        // and 58.
        assertEquals("57", feeRate(stored, "0"));
        assertEquals("113", feeRate(stored, "2"));
        assertEquals("58", feeRate(stored, "3"));
    }

    @Test
    public void registrationCodeIsIssuedDrawnAndItsRatesShown() throws Exception {
        TerminalMerchantRateActivity t = openLoaded(R.id.terminalMerchantCodeLayout, TerminalMerchantRateActivity.class);
        rate(t, R.id.qq_t1, "0.29");
        t.findViewById(R.id.next).performClick();
        // Once the issuing request completes, the rate screen finishes and has started the QR
        // screen that next picks up.
        assertTrue(AppTestSupport.waitFor(t::isFinishing));
        TerminalMerchantQrCodeActivity qr = next(t, TerminalMerchantQrCodeActivity.class);
        // The new code number is shown as text and is also built into the register URL passed in
        // the reg_url extra.
        assertEquals("800004", text(qr, R.id.qrcode_tv));
        assertEquals(g.base() + "/register?code_id=800004", qr.getIntent().getStringExtra("reg_url"));
        ImageView image = qr.findViewById(R.id.twoDimenCode);
        // The picture appears only after a wait, so the test waits for a drawable before decoding
        // the PNG saved in the app's files, which must encode the same register URL.
        assertTrue(AppTestSupport.waitFor(() -> image.getDrawable() != null));
        assertEquals(g.base() + "/register?code_id=800004", MyCodeTest.decode(new File(qr.getFilesDir(), "twoDimenCode.png")));
        // Issuing takes one code from the merchant's stock, 30 down to 29; the history test
        // reclaims one and goes from 30 to 31.
        assertEquals(29, g.state.path("code_stock").path("100001").asInt());

        qr.findViewById(R.id.rate).performClick();
        RateDetailActivity d = next(qr, RateDetailActivity.class);
        assertEquals("注册码编号：800004", text(d, R.id.qrcode_id));
        // The detail shows the channel just set, 0.29 for qq_t1, beside untouched channels that
        // still have the 0.38 default.
        assertEquals("0.29", text(d, R.id.rate_qq_t1));
        assertEquals("0.38", text(d, R.id.rate_wx_t1));
    }

    /**
     * Opens the history from the rate screen's title bar, whose last child starts
     * QrCodeHistoryActivity; there is no load wait because only that click is needed.
     */
    private QrCodeHistoryActivity history() {
        TerminalMerchantRateActivity t = open(ManageTerminalMerchantActivity.class, R.id.terminalMerchantCodeLayout,
                TerminalMerchantRateActivity.class);
        ViewGroup title = t.findViewById(R.id.title_layout);
        title.getChildAt(title.getChildCount() - 1).performClick();
        return next(t, QrCodeHistoryActivity.class);
    }

    @Test
    public void historyFiltersAndReclaimsAnUnregisteredCode() {
        QrCodeHistoryActivity h = history();
        ListView list = h.findViewById(R.id.listView);
        // The merchant has three codes at the start, and 800003 is in the first row.
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 3)));
        assertEquals("800003", text(list.getAdapter().getView(0, null, list), R.id.code_id));

        h.findViewById(R.id.status).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 1)));
        assertEquals("未注册▼", text(h, R.id.status));

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("未注册", text(row, R.id.status));
        // A reclaim only goes ahead after the confirm dialog's positive button; then the filtered
        // list is empty, the stock goes from 30 to 31 and the code is gone from reg_codes.
        row.findViewById(R.id.recycle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 0)));
        assertEquals(31, g.state.path("code_stock").path("100001").asInt());
        assertFalse(g.state.path("reg_codes").toString().contains("800003"));
    }

    @Test
    public void historyPagingStopsAfterTheShortLastPage() {
        // 22 extra codes for the same merchant plus the 3 existing ones make 25: one full page of
        // 20 and a short page of 5.
        for (int i = 0; i < 22; i++) {
            g.state.withArray("reg_codes").addObject().put("code_id", String.valueOf(800100 + i))
                    .put("mch_id", "100001").put("status", "0").put("create_time", "2026-12-01 10:00:00")
                    .put("qrcode", g.base() + "/register?code_id=" + (800100 + i)).put("fee_info", "[]");
        }
        QrCodeHistoryActivity h = history();
        ListView list = h.findViewById(R.id.listView);
        // Either count is accepted because the footer may already be visible after page 1, which
        // lets page 2 arrive before the check.
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 20) || rows(list, 25)));
        // Position 20 is the footer after a 20-row page, and selecting it loads the next page; the
        // short page of 5 ends paging, so the footer reads noMore.
        list.setSelection(20);
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 25)));
        assertEquals(h.getString(R.string.noMore), text(h, R.id.loadMore_tv));

        // a reclaim reloads from page 1, and paging goes on to the end again
        list.getAdapter().getView(0, null, list).findViewById(R.id.recycle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        // After the reclaim 24 codes remain, reloaded from page 1 as 20 rows, or 24 if page 2 came
        // in as well.
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 20) || rows(list, 24)));
        list.setSelection(20);
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 24)));
    }
}
