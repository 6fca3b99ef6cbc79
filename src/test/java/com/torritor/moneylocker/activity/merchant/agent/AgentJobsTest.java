/*
 * Tests the agent screens against a fresh gateway logged in as 100001: upgrading a merchant to a
 * sub-agent with its rates and a code count, moving codes to a sub-agent, searching and paging
 * terminal merchants, and changing a sub-agent's rates. Each test enters through a hub screen with
 * open(), which clicks a row and builds the started activity. It then follows further intents with
 * next(). The assertions check both the views and the gateway's state: g.merchant, g.state and the
 * g.requests log. Rates typed as decimals are stored as hundredths, so 0.58 on screen is "58" in
 * the fee records. Starting stock for 100001 is 30 codes, which the transfers and refusals below
 * are measured against.
 */
package com.torritor.moneylocker.activity.merchant.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.MerchantDetailActivity;
import com.torritor.moneylocker.activity.merchant.QueryMerchantActivity;
import com.torritor.moneylocker.activity.merchant.terminal.ManageTerminalMerchantActivity;
import com.torritor.moneylocker.activity.merchant.terminal.RateSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import gateway.Gateway;

/** Issue 8 jobs 1-4, started from the hubs Home's grid opens, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {
    /**
     * Holds the merchants, fee records, code stock and request log that the assertions read.
     */
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * Pops the next started intent, asserts its target class and returns the activity built and
     * set up from it. Calling it when nothing was started fails with a NullPointerException.
     */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Builds the hub, clicks the row with the given id and returns the screen that click opened.
     */
    public static <T extends Activity> T open(Class<? extends Activity> hub, int row, Class<T> cls) {
        Activity a = Robolectric.setupActivity(hub);
        a.findViewById(row).performClick();
        return next(a, cls);
    }

    /**
     * The root may be an Activity or any View; any other type fails with a ClassCastException.
     */
    public static View find(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    public static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /**
     * Every rate widget shares the inner R.id.rate field, so the widget is found by its own id
     * first and the field is looked up inside it.
     */
    public static void rate(Object root, int id, String value) {
        ((EditText) find(root, id).findViewById(R.id.rate)).setText(value);
    }

    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // while a request runs the latest dialog may be the loading one, which has no message
        View message = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialogMessage_tv);
        // An empty string, rather than null, keeps waitFor polling until a dialog with a message
        // is actually showing.
        return message == null ? "" : ((TextView) message).getText().toString();
    }

    /**
     * Returns the fee_rate of the first record whose fee_type matches, as text, or null when none
     * does. For example, a fee_type of 2 with a fee_rate of 58 gives "58".
     */
    public static String feeRate(JsonNode list, String type) {
        for (JsonNode r : list) {
            if (type.equals(r.path("fee_type").asText())) return r.path("fee_rate").asText();
        }
        return null;
    }

    /** Rows of a list whose footer (load more) is still attached. */
    public static boolean rows(ListView list, int n) {
        // Holds only while the footer is still attached: n data rows plus one footer. A search
        // result that drops the footer reports a different count.
        return list.getAdapter().getCount() == n + list.getFooterViewsCount();
    }

    /**
     * Counts every request in the log with this action; each such request loads one page.
     */
    private long pages(String action) {
        return g.requests.stream().filter(r -> action.equals(r.path("action").asText())).count();
    }

    /** Terminal merchants under 100001 in the stand-in's state. */
    private int terminals() {
        int n = 0;
        for (JsonNode m : g.state.path("merchants")) {
            // A terminal counts when its parent is 100001 and its agent_type is 0. These are the
            // same rules that decide which rows the terminal query shows.
            if ("100001".equals(m.path("parent").asText()) && "0".equals(m.path("agent_type").asText())) n++;
        }
        return n;
    }

    private UpgradeAgentMerchantActivity upgradeForm(String mobile, String count) {
        UpgradeAgentMerchantActivity a = open(ManageAgentMerchantActivity.class, R.id.upgradeAgentMerchantLayout,
                UpgradeAgentMerchantActivity.class);
        View wx = a.findViewById(R.id.wx_t1);
        // defaults come from settle_feeinfo; the range ([default terminal rate ~ 2]) from default_term_fee_query
        assertTrue(AppTestSupport.waitFor(() -> {
            wx.findViewById(R.id.subtract).performClick();
            wx.findViewById(R.id.plus).performClick();
            return ("费率设置区间 [0.38~2.0]").equals(ShadowToast.getTextOfLatestToast());
        }));
        ((EditText) a.findViewById(R.id.merchantMobile)).setText(mobile);
        ((EditText) a.findViewById(R.id.merchantName)).setText("孙八代理");
        ((EditText) a.findViewById(R.id.count)).setText(count);
        return a;
    }

    @Test
    public void upgradeMakesTheMerchantASubAgentWithItsRates() throws Exception {
        // The mobile 13800000005 belongs to merchant 100005, whose record the assertions read
        // after the upgrade.
        UpgradeAgentMerchantActivity a = upgradeForm("13800000005", "3");
        rate(a, R.id.wx_d0, "0.58");
        a.findViewById(R.id.next).performClick();

        assertTrue(AppTestSupport.waitFor(() -> "代理升级成功".equals(dialogText())));
        JsonNode m = g.merchant("100005");
        assertEquals("1", m.path("agent_type").asText());
        assertEquals("孙八代理", m.path("agent_name").asText());
        // The 0.58 typed into wx_d0 is stored as "58" under fee_type 2.
        assertEquals("58", feeRate(m.path("agent_fee_records"), "2"));
        // The upgrade writes all eight rate records, not just the one that was changed.
        assertEquals(8, m.path("agent_fee_records").size());
        assertEquals(3, g.state.path("code_stock").path("100005").asInt());
        // The three codes move from the agent's own stock: 30 - 3 = 27.
        assertEquals(27, g.state.path("code_stock").path("100001").asInt());
        // The screen finishes only after the main looper has run for up to three seconds following
        // the success dialog.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }

    @Test
    public void upgradeRatesOutOfRangeAreWarnedAndRefused() throws Exception {
        UpgradeAgentMerchantActivity a = upgradeForm("13800000005", "3");
        View qq = a.findViewById(R.id.qq_d0);
        // Pressing plus on 2.00 gives 2.01, beyond the 2.0 limit. The widget warns with the range
        // but keeps the value, so the form can still be submitted.
        rate(a, R.id.qq_d0, "2.00");
        qq.findViewById(R.id.plus).performClick();
        assertEquals("费率设置区间 [0.48~2.0]", ShadowToast.getTextOfLatestToast());
        assertEquals("2.01", text(qq, R.id.rate));

        // The out-of-range rate is refused, and agent_type stays "0", so nothing was upgraded.
        a.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "费率超出允许区间".equals(ShadowToast.getTextOfLatestToast())));
        rate(a, R.id.qq_d0, "0.10");
        ShadowToast.reset(); // wait for this reply, not the last one's toast
        a.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "费率超出允许区间".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("0", g.merchant("100005").path("agent_type").asText());

        rate(a, R.id.qq_d0, "0.45");
        ((EditText) a.findViewById(R.id.count)).setText("31");
        ShadowToast.reset();
        a.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "二维码库存不足".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("0", g.merchant("100005").path("agent_type").asText());
    }

    @Test
    public void partitionMovesCodesToThePickedSubAgent() {
        PartitionAgentMerchantActivity p = open(ManageAgentMerchantActivity.class, R.id.partitionAgentMerchantLayout,
                PartitionAgentMerchantActivity.class);
        // tv1 starts the merchant picker for a result, which is read back below through the
        // for-result intent.
        p.findViewById(R.id.tv1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
        QueryMerchantActivity q = Robolectric.buildActivity(QueryMerchantActivity.class, pick.intent).setup().get();
        assertEquals("选择下级代理商", text(q, R.id.title_text));
        ListView list = q.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 1)));
        list.performItemClick(null, 1, 1); // the footer picks nobody
        assertFalse(q.isFinishing());
        list.performItemClick(null, 0, 0);
        assertTrue(q.isFinishing());
        // Nothing passes results between built activities on its own, so q's result code and
        // intent are handed to p by hand.
        shadowOf(p).receiveResult(pick.intent, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
        assertEquals("钱七", text(p, R.id.agentMerchant));

        ((EditText) p.findViewById(R.id.amount)).setText("31");
        p.findViewById(R.id.next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "二维码库存不足".equals(ShadowToast.getTextOfLatestToast())));

        ((EditText) p.findViewById(R.id.amount)).setText("2");
        p.findViewById(R.id.next).performClick();
        // Before sending, the confirmation dialog names the sub-agent and the amount.
        assertEquals("您将给下级代理 钱七 划拨 2 个二维码", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "划拨成功".equals(dialogText())));
        // The sub-agent goes from 5 to 7 codes and the agent from 30 to 28.
        assertEquals(7, g.state.path("code_stock").path("100004").asInt());
        assertEquals(28, g.state.path("code_stock").path("100001").asInt());
    }

    @Test
    public void terminalQuerySearchesAndOpensTheDetail() {
        QueryMerchantActivity q = open(ManageTerminalMerchantActivity.class, R.id.queryTerminalMerchantLayout,
                QueryMerchantActivity.class);
        ListView list = q.findViewById(R.id.listview);
        // The expected total is counted from the gateway's state, so the test holds whatever
        // terminals that state starts with.
        int terminals = terminals();
        assertTrue(AppTestSupport.waitFor(() -> rows(list, terminals)));
        assertEquals("终端商户总数：" + terminals, text(q, R.id.amount));

        q.findViewById(R.id.searchBtn).performClick();
        // An empty search is refused at once with a toast, without waiting for a reply.
        assertEquals("请输入姓名或手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) q.findViewById(R.id.content)).setText("孙");
        q.findViewById(R.id.searchBtn).performClick();
        // Exactly one entry with no footer, which is why plain getCount is used here instead of
        // rows().
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("孙八", text(row, R.id.name));
        // the search result is not followed by more pages
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, list.getAdapter().getCount());
        // The log must hold only one terminal_query request in this whole test, initial load
        // included.
        assertEquals(1, pages("terminal_query"));

        row.findViewById(R.id.detail).performClick();
        MerchantDetailActivity d = next(q, MerchantDetailActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "孙八".equals(text(d, R.id.name))));
        assertEquals("终端商户详情", text(d, R.id.title_text));
        assertEquals("13800000005", text(d, R.id.mobile));
        assertEquals("0.48", text(d.findViewById(R.id.transferRate), R.id.rate_wx_d0));
    }

    @Test
    public void terminalQueryPagingStopsAfterTheShortLastPage() throws Exception {
        // Adds 22 terminals, ids 200010 to 200031, so the total passes one page of 20 and the
        // second page comes back short.
        for (int i = 0; i < 22; i++) {
            g.state.withArray("merchants").addObject().put("mch_id", "2000" + (10 + i)).put("parent", "100001")
                    .put("agent_type", "0").put("mobile", "139000000" + (10 + i)).put("owner_name", "终端" + i);
        }
        int terminals = terminals();
        QueryMerchantActivity q = open(ManageTerminalMerchantActivity.class, R.id.queryTerminalMerchantLayout,
                QueryMerchantActivity.class);
        ListView list = q.findViewById(R.id.listview);
        // Either just the first page of 20 has loaded, or both pages have already loaded.
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 20) || rows(list, terminals)));
        assertEquals("终端商户总数：" + terminals, text(q, R.id.amount));
        // Position 20 is the footer after a 20-row first page, so selecting it scrolls to the end
        // and loads the next page.
        list.setSelection(20);
        assertTrue(AppTestSupport.waitFor(() -> rows(list, terminals)));
        assertEquals(q.getString(R.string.noMore), text(q, R.id.loadMore_tv));
        list.setSelection(terminals);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Scrolling to the end again after the short last page must not send a third request.
        assertEquals(2, pages("terminal_query"));
    }

    @Test
    public void subAgentRatesAreChangedAndTheDetailShowsThem() throws Exception {
        QueryMerchantActivity q = open(ManageAgentMerchantActivity.class, R.id.queryAgentMerchantLayout,
                QueryMerchantActivity.class);
        ListView list = q.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> rows(list, 1)));
        assertEquals("代理总数：1", text(q, R.id.amount));
        list.getAdapter().getView(0, null, list).findViewById(R.id.detail).performClick();
        // peek keeps this intent so the detail screen can be rebuilt from it after the rates
        // change.
        Intent detail = shadowOf(q).peekNextStartedActivity();
        MerchantDetailActivity d = next(q, MerchantDetailActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "钱七".equals(text(d, R.id.name))));
        assertEquals("5", text(d, R.id.amount));
        assertEquals("0.3", text(d.findViewById(R.id.floorRate), R.id.rate_wx_t1));

        ViewGroup title = d.findViewById(R.id.title_layout);
        // The title's last child is the button that opens rate setting from the detail screen.
        title.getChildAt(title.getChildCount() - 1).performClick();
        RateSettingActivity r = next(d, RateSettingActivity.class);
        assertEquals("代理费率设置", text(r, R.id.title_text));
        assertEquals("0.35", text(r.findViewById(R.id.transferRate).findViewById(R.id.rate_wx_t1), R.id.rate));
        rate(r.findViewById(R.id.floorRate), R.id.rate_wx_t1, "0.32");
        rate(r.findViewById(R.id.transferRate), R.id.rate_wx_t1, "0.57");
        r.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "费率设置成功".equals(dialogText())));
        // The floor rate 0.32 is stored as "32" in agent_fee_records and the transfer rate 0.57 as
        // "57" in trade_fee_records, both under fee_type 0.
        assertEquals("32", feeRate(g.merchant("100004").path("agent_fee_records"), "0"));
        assertEquals("57", feeRate(g.merchant("100004").path("trade_fee_records"), "0"));

        // Rebuilding the detail screen from the same intent makes it fetch the sub-agent again, so
        // it shows the stored rates.
        MerchantDetailActivity again = Robolectric.buildActivity(MerchantDetailActivity.class, detail).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> "0.57".equals(text(again.findViewById(R.id.transferRate), R.id.rate_wx_t1))));
        assertEquals("0.32", text(again.findViewById(R.id.floorRate), R.id.rate_wx_t1));
    }
}
