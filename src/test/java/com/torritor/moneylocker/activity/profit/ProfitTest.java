/*
 * Checks the profit screens. ProfitActivity lists trade and profit totals for each subordinate
 * merchant of 100001 over a date range, and ProfitDetailActivity lists one merchant's trades.
 * setUp replaces the gateway's trades and profits with four known rows so every total below can be
 * worked out by hand; amounts are kept in fen and shown in yuan. The tests cover paging of 20 rows
 * behind a footer item, search, a picked begin date and the retry of a failed page, and they count
 * requests per action to show that no page is sent twice.
 */
package com.torritor.moneylocker.activity.profit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class ProfitTest {
    /**
     * Dates are taken relative to the day the test runs, so the default week and the picked ranges
     * hold whenever it runs.
     */
    private final LocalDate today = LocalDate.now();
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
        // putArray replaces whatever the gateway started with, so only the trades added here
        // count.
        g.state.putArray("trades");
        g.state.putArray("profits");
        // Worked totals for the default last seven days: 100005 has P2 and P3, 250.00 yuan of
        // trades and 75 fen of profit, and 100002 has P1, 100.00 and 30 fen; P4 is ten days back
        // and falls outside. Accounted profit is 30 + 15 = 45 fen and unaccounted profit is 60
        // fen.
        trade("P1", "100002", 10000, today, 30, "1");
        trade("P2", "100005", 20000, today, 60, "0");
        trade("P3", "100005", 5000, today.minusDays(1), 15, "1");
        trade("P4", "100004", 8000, today.minusDays(10), 24, "1");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * Adds a trade with state "2" and a profit record for 100001 under the same listid; flag "1"
     * marks the profit as accounted and "0" as not yet accounted.
     */
    private void trade(String listid, String mchId, long money, LocalDate day, long profit, String flag) {
        g.state.withArray("trades").addObject().put("listid", listid).put("mch_id", mchId).put("pay_type", "0")
                .put("total_money", money).put("pay_time", day + " 10:00:00").put("trade_state", "2");
        g.state.withArray("profits").addObject().put("listid", listid).put("agent_id", "100001")
                .put("profit_amount", profit).put("account_flag", flag);
    }

    private String cell(ListView list, int position, int id) {
        // Builds a fresh row view with no convert view, so rows that are off screen can be read
        // too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Rows shown, the footer left out. */
    private int rows(ListView list) {
        // getCount counts the load-more footer as one item, hence the minus one.
        return list.getCount() - 1;
    }

    private int sent(String action) {
        int n = 0;
        // Counts every request of that action the gateway has logged so far; the paging tests use
        // it to show that no page went out twice.
        for (JsonNode r : g.requests) {
            n += action.equals(r.path("action").asText()) ? 1 : 0;
        }
        return n;
    }

    private ProfitActivity open() {
        ProfitActivity a = Robolectric.buildActivity(ProfitActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // Waits for the first page; before it arrives only the footer is in the list.
        assertTrue(AppTestSupport.waitFor(() -> rows(list) > 0));
        return a;
    }

    @Test
    public void profitPerMerchantThenOneMerchantsTrades() {
        ProfitActivity a = open();
        ListView list = a.findViewById(R.id.listview);
        // The begin date defaults to seven days before today.
        assertEquals(today.minusDays(7).toString(), ((TextView) a.findViewById(R.id.tv_date1)).getText().toString());
        assertEquals(2, rows(list));
        assertEquals("孙八烟酒店", cell(list, 0, R.id.tv_name));
        assertEquals("250.00元", cell(list, 0, R.id.tv_trade_amount));
        // 100005 is first, with 250.00 yuan of trades and 0.75 yuan of profit (60 + 15 fen).
        assertEquals("0.75元", cell(list, 0, R.id.tv_profit_amount));
        assertEquals("0.45元", ((TextView) a.findViewById(R.id.tv_accounted_amount)).getText().toString());
        assertEquals("0.60元", ((TextView) a.findViewById(R.id.tv_not_accounted_amount)).getText().toString());
        assertEquals(getString(R.string.noMore), ((TextView) a.findViewById(R.id.loadMore_tv)).getText().toString());
        // The first page has only 2 rows, so paging ends there: the footer shows noMore and only
        // one list query is sent.
        assertEquals(1, sent("share_profit_query"));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The detail screen gets the clicked row's merchant id in the agent_id extra.
        assertEquals("100005", next.getStringExtra("agent_id"));
        Activity detail = Robolectric.buildActivity(ProfitDetailActivity.class, next).setup().get();
        ListView trades = detail.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> rows(trades) == 2));
        // Today's unaccounted P2 (200.00, 60 fen) is listed before yesterday's accounted P3.
        assertEquals(today + " 10:00:00", cell(trades, 0, R.id.tv_date));
        assertEquals("200.00", cell(trades, 0, R.id.tv_trade_amount));
        assertEquals("0.60", cell(trades, 0, R.id.tv_profit_amount));
        assertEquals("未入账", cell(trades, 0, R.id.tv_account_flag));
        assertEquals("已入账", cell(trades, 1, R.id.tv_account_flag));
        JsonNode sentData = g.requests.get(g.requests.size() - 1).path("data");
        // The detail request carries the same begin date as the list.
        assertEquals(today.minusDays(7).toString(), sentData.path("begin_date").asText());
        assertEquals(1, sent("share_profit_detail_query"));

        // a failed first page is asked for again from the footer
        Gateway.Action real = g.on("share_profit_detail_query", r -> {
            throw new Gateway.Fail("9", "忙");
        });
        Activity again = Robolectric.buildActivity(ProfitDetailActivity.class, next).setup().get();
        TextView footer = again.findViewById(R.id.loadMore_tv);
        assertTrue(AppTestSupport.waitFor(() -> getString(R.string.loadFail).equals(footer.getText().toString())));
        g.on("share_profit_detail_query", real);
        ((View) footer.getParent()).performClick();
        ListView retried = again.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> rows(retried) == 2));
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void searchFiltersAndClearingShowsAllAgain() {
        ProfitActivity a = open();
        ListView list = a.findViewById(R.id.listview);
        a.findViewById(R.id.btn_search).performClick();
        // An empty search field gives a prompt toast.
        assertEquals("请输入商户名称或商户手机号码", ShadowToast.getTextOfLatestToast());

        EditText search = a.findViewById(R.id.edt_search);
        search.setText("13800000002"); // 街角便利店's mobile
        // Typing makes the clear button visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_bar_delete_button).getVisibility());
        a.findViewById(R.id.btn_search).performClick();
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 1));
        assertEquals("街角便利店", cell(list, 0, R.id.tv_name));
        // the searched row's detail carries the search through the "dataMap" extra
        shadowOf(list).performItemClick(0);
        Robolectric.buildActivity(ProfitDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        assertTrue(AppTestSupport.waitFor(() -> sent("share_profit_detail_query") == 1));
        // The search term goes out as the condition field of the detail request.
        assertEquals("13800000002", g.requests.get(g.requests.size() - 1).path("data").path("condition").asText());

        a.findViewById(R.id.search_bar_delete_button).performClick();
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 2));
        // Clearing the search reloads the full list, and the last request has no condition field.
        assertFalse(g.requests.get(g.requests.size() - 1).path("data").has("condition"));
    }

    @Test
    public void aSearchOfAFullPageIsNotPagedOver() {
        // 45 extra merchants in range make 47 rows, more than two pages of 20.
        subordinates(45, today);
        ProfitActivity a = open();
        ListView list = a.findViewById(R.id.listview);
        list.setSelection(0); // back at the top once the next page is asked for
        // Two pages of 20 load, and no third page is asked for while the footer is off screen.
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 40));
        ((EditText) a.findViewById(R.id.edt_search)).setText("139"); // the subordinates' mobiles
        a.findViewById(R.id.btn_search).performClick();
        // The search matches all 45 subordinates by their mobile prefix.
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 45));
        list.setSelection(45);
        // Scrolling to the end and waiting 300 ms gives an extra page request time to arrive
        // before the counts are checked.
        long until = System.currentTimeMillis() + 300;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(45, rows(list));
        assertEquals(2, sent("share_profit_query"));
    }

    /** n more direct subordinates, subordinate i earning 100001 (100 - i) fen on the day. */
    private void subordinates(int n, LocalDate day) {
        for (int i = 0; i < n; i++) {
            // Ids start at 300000 and mobiles start with 139, so a search for "139" finds these 45
            // and none of the original merchants.
            String id = String.valueOf(300000 + i);
            g.state.withArray("merchants").addObject().put("mch_id", id).put("parent", "100001")
                    .put("agent_type", "0").put("mch_abbr", "店" + i).put("mobile", "139000000" + i);
            // Each subordinate has 1000 fen of trade, and its profit falls by 1 fen per index,
            // starting from 100 fen for 店0.
            trade("Q" + i, id, 1000, day, 100 - i, "1");
        }
    }

    @Test
    public void pickedBeginDateWidensTheRangeAndPagesItAgain() {
        // These trades are ten days old, outside the default week, so only the original two rows
        // show at first.
        subordinates(24, today.minusDays(10));
        ProfitActivity a = open();
        ListView list = a.findViewById(R.id.listview);
        assertEquals(2, rows(list)); // the week's short page: no more
        a.findViewById(R.id.tv_date1).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LocalDate begin = today.minusDays(15);
        ((DatePicker) picker.getContentView().findViewById(R.id.datePicker))
                .updateDate(begin.getYear(), begin.getMonthValue() - 1, begin.getDayOfMonth());
        picker.getContentView().findViewById(R.id.completion).performClick();
        // The new begin date makes the list load again from page 1.
        assertTrue(AppTestSupport.waitFor(() -> rows(list) >= 20));
        // Fifteen days of accounted profit: P1 30 + P3 15 + P4 24 fen, plus the subordinates' 100
        // + 99 + … + 77 = 2124 fen, for 2193 fen, or 21.93 yuan.
        assertEquals("21.93元", ((TextView) a.findViewById(R.id.tv_accounted_amount)).getText().toString());
        list.setSelection(20);
        // 27 merchants are in range (100002, 100005, 100004 and the 24 subordinates), so page 2
        // brings the last 7.
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 27));
    }

    @Test
    public void pagesTwentyMerchantsAtATimeWithoutSendingAPageTwice() {
        // 23 subordinates plus the two original merchants trading today give 25 rows.
        subordinates(23, today);
        ProfitActivity a = open();
        ListView list = a.findViewById(R.id.listview);
        // the footer shows at once, so page 2 may already have come: the page size is read off the request
        assertEquals("20", g.requests.get(0).path("data").path("limit").asText());
        // 店0, which earns 100 fen, is at the top of the list.
        assertEquals("店0", cell(list, 0, R.id.tv_name));
        shadowOf(list).performItemClick(rows(list)); // the footer's row opens nothing
        assertNull(shadowOf(a).getNextStartedActivity());
        list.setSelection(20);
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 25));
        // Position 22 is 店22, the last subordinate at 78 fen, ahead of 100005 (75 fen) and 100002
        // (30 fen).
        assertEquals("店22", cell(list, 22, R.id.tv_name));
        list.setSelection(25);
        // The wait gives a repeated page request time to arrive; exactly two queries, one per
        // page, must have been sent.
        long until = System.currentTimeMillis() + 300;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, sent("share_profit_query"));
        assertEquals(getString(R.string.noMore), ((TextView) a.findViewById(R.id.loadMore_tv)).getText().toString());
    }
}
