/*
 * Exercises the withdraw flow against a local gateway as merchant 100001. WithdrawActivity is
 * opened from Home's buttons or from a hand-built intent, then an amount and pay password are
 * submitted. Each test checks both the request the gateway recorded and the merchant state it
 * changed. Amounts are shown in yuan with two decimals but kept by the gateway as integer fen, so
 * 123456 appears as 1234.56. Helpers wait on visible text because every screen loads
 * asynchronously. The last test seeds records to cover paging, refresh, an empty list and a
 * network failure.
 */
package com.torritor.moneylocker.activity.withdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.password.PwdSetActivity;
import com.torritor.moneylocker.activity.account.password.SetSuccessActivity;
import com.torritor.moneylocker.activity.main.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        // Windows a test left open are closed before the gateway stops.
        AppTestSupport.closeWindows();
        g.stop();
    }

    /** WithdrawActivity as Home's buttons open it: the type and the figure settle_sum_qry gave. */
    private WithdrawActivity open(int type, int balance) {
        // The balance extra is in fen, as the gateway keeps it: 123456 stands for 1234.56.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class)
                .putExtra("extra_withdraw_type", type).putExtra("extra_balance", balance);
        return open(intent);
    }

    private WithdrawActivity open(Intent intent) {
        WithdrawActivity a = Robolectric.buildActivity(WithdrawActivity.class, intent).setup().get();
        TextView card = a.findViewById(R.id.tv_card_info);
        // The card text is filled by an asynchronous load, so returning earlier would race with
        // it.
        assertTrue(AppTestSupport.waitFor(() -> card.getText().length() > 0));
        return a;
    }

    private void submit(Activity a, String amount, String password) {
        ((EditText) a.findViewById(R.id.edt_draw_money)).setText(amount);
        ((EditText) a.findViewById(R.id.edt_pay_pass)).setText(password);
        a.findViewById(R.id.btn_next).performClick();
    }

    private int sent(String action) {
        int n = 0;
        // Every matching request counts, so repeated sends each add one.
        for (JsonNode r : g.requests) {
            if (action.equals(r.path("action").asText())) n++;
        }
        return n;
    }

    private HomeActivity home(String balance) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView shown = home.findViewById(R.id.tv_balance_amount);
        // Waiting for the exact text doubles as the check on Home's balance.
        assertTrue(AppTestSupport.waitFor(() -> balance.equals(shown.getText().toString())));
        return home;
    }

    @Test
    public void withdrawBalanceDebitsItAndShowsTheApplication() throws Exception {
        HomeActivity home = home("1234.56");
        home.findViewById(R.id.btn_withdraw).performClick();
        WithdrawActivity a = open(shadowOf(home).getNextStartedActivity());
        assertEquals("招商银行(1234)", ((TextView) a.findViewById(R.id.tv_card_info)).getText().toString());
        // Draw-all copies the whole balance into the amount field.
        a.findViewById(R.id.tv_draw_all).performClick();
        assertEquals("1234.56", ((EditText) a.findViewById(R.id.edt_draw_money)).getText().toString());

        // 0.53 yuan must become 53 fen.
        submit(a, "0.53", "123456");
        assertTrue(AppTestSupport.waitFor(a::isFinishing));
        // 0.53 yuan is sent as 53 fen (it was truncated to 52)
        assertEquals(53, g.requests.get(g.requests.size() - 1).path("data").path("draw_money").asInt());
        // 123456 − 53 = 123403 fen remain.
        assertEquals(123456 - 53, g.merchant("100001").path("balance_amount").asInt());

        Intent next = shadowOf(a).getNextStartedActivity();
        // The activity finishes by starting the application screen.
        assertEquals(WithdrawApplyActivity.class.getName(), next.getComponent().getClassName());
        Activity apply = Robolectric.buildActivity(WithdrawApplyActivity.class, next).setup().get();
        assertEquals("￥0.53", ((TextView) apply.findViewById(R.id.tv_money)).getText().toString());
        assertEquals("招商银行  尾号1234", ((TextView) apply.findViewById(R.id.tv_card_info)).getText().toString());
        // A new Home reads 123403 fen and shows 1234.03.
        home("1234.03");
    }

    @Test
    public void rewardWithdrawAfterAFirstPayPasswordDebitsTheProfit() throws Exception {
        // With no pay password, the profit button routes through PwdSetActivity first.
        g.merchant("100001").put("pay_pass", "").put("has_pay_pass", 0);
        AppTestSupport.login(g, "100001");
        HomeActivity home = home("1234.56");
        home.findViewById(R.id.btn_profit).performClick();
        Activity set = Robolectric.buildActivity(PwdSetActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) set.findViewById(R.id.edt_new_password)).setText("135790");
        ((EditText) set.findViewById(R.id.edt_affirm_password)).setText("135790");
        set.findViewById(R.id.btn_next).performClick();
        assertTrue(AppTestSupport.waitFor(set::isFinishing));
        // The success screen's next button carries on to the withdraw screen.
        Activity done = Robolectric.buildActivity(SetSuccessActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
        done.findViewById(R.id.next).performClick();
        // Home's type and amount reach the withdraw screen through the password screens
        WithdrawActivity a = open(shadowOf(done).getNextStartedActivity());
        // The type chosen on Home selects the reward title.
        assertEquals("奖励金提现", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        assertEquals("88.00", ((TextView) a.findViewById(R.id.tv_sum_profit)).getText().toString());
        // The whole profit of 88.00 is withdrawn with the new password.
        submit(a, "88", "135790");
        assertTrue(AppTestSupport.waitFor(a::isFinishing));
        // Profit drops to 0 while balance_amount stays at 123456, so a reward withdrawal debits
        // profit only.
        assertEquals(0, g.merchant("100001").path("sum_profit").asInt());
        assertEquals(123456, g.merchant("100001").path("balance_amount").asInt());
    }

    @Test
    public void refusesEmptyAmountAmountOverBalanceAndWrongPassword() throws Exception {
        // Type 1 with 123456 fen, which is 1234.56 yuan.
        WithdrawActivity a = open(1, 123456);
        submit(a, "", "123456");
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        submit(a, "10", "");
        assertEquals("请输入提现密码", ShadowToast.getTextOfLatestToast());
        // 1234.57 is one fen over 1234.56, so the local check refuses it.
        submit(a, "1234.57", "123456");
        assertEquals("输入的金额大于可提现金额", ShadowToast.getTextOfLatestToast());
        // All three refusals happened in the activity; no draw request reached the gateway.
        assertEquals(0, sent("draw_req"));

        // The wrong password is checked by the gateway, which leaves the balance untouched.
        submit(a, "10", "654321");
        assertTrue(AppTestSupport.waitFor(() -> "提现密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(123456, g.merchant("100001").path("balance_amount").asInt());
        // the stand-in refuses more than the balance too (Home's figure may be stale)
        g.merchant("100001").put("balance_amount", 500);
        submit(a, "10", "123456");
        assertTrue(AppTestSupport.waitFor(() -> "提现金额大于可提现金额".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(500, g.merchant("100001").path("balance_amount").asInt());
        // A refused submit keeps the activity open for another try.
        assertTrue(!a.isFinishing());
    }

    @Test
    public void recordsPageUntilTheLastPage() throws Exception {
        // 25 records T0 to T24 of 1000 fen each, alternating two states.
        for (int i = 0; i < 25; i++) {
            ObjectNode d = g.state.withArray("draws").addObject();
            d.put("drawid", "T" + i).put("mch_id", "100001").put("type", 1).put("draw_money", 1000).put("fee", 3)
                    .put("recv_money", 997).put("draw_state", i % 2 == 0 ? 1 : 3).put("create_time", "2026-12-01 10:00:00");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WithdrawRecordActivity.class)
                .putExtra("extra_withdraw_type", 1);
        Activity a = Robolectric.buildActivity(WithdrawRecordActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() >= 20));
        TextView top = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_drawid);
        // The last seeded record is shown first.
        assertEquals("T24", top.getText().toString());

        // Selecting row 19, the end of the first page, triggers load-more.
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 26)); // 25 + the seeded cash withdrawal
        View last = list.getAdapter().getView(25, null, list);
        // Row 25 is the withdrawal already present in the gateway state, showing 498.50 received
        // and a 1.50 fee.
        assertEquals("D202611050930000001", ((TextView) last.findViewById(R.id.tv_drawid)).getText().toString());
        assertEquals("成功", ((TextView) last.findViewById(R.id.tv_draw_state)).getText().toString());
        assertEquals("￥498.50", ((TextView) last.findViewById(R.id.tv_recv_money)).getText().toString());
        assertEquals("手续费1.50元", ((TextView) last.findViewById(R.id.tv_fee)).getText().toString());

        list.setSelection(25);
        // There is no condition to wait for, so this polls the clock for about 300 ms to give any
        // extra request time to arrive.
        long until = System.currentTimeMillis() + 300;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, sent("draw_list_qry")); // the last page switched load-more off

        // a refresh pages to the end again; with no withdrawals, or failing on the network, it ends
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_layout);
        // A refresh starts again from the first page.
        AppTestSupport.refresh(swipe);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() >= 20 && !swipe.isRefreshing()));
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 26));
        // With the records cleared, a refresh must end with an empty list.
        g.state.withArray("draws").removeAll();
        AppTestSupport.refresh(swipe);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 0 && !swipe.isRefreshing()));
        // With the gateway down, the refresh fails but the spinner must still stop.
        g.stop();
        AppTestSupport.refresh(swipe);
        assertTrue(AppTestSupport.waitFor(() -> !swipe.isRefreshing()));
    }
}
