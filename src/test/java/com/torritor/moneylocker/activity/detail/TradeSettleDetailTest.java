/*
 * Checks the month and day lists of trades and settlements against a Gateway started for each
 * test. The month screen groups the logged-in merchant's records by day, and tapping today's row
 * opens the day screen. The day screen pages its records, filters them by status and opens one
 * settlement. Expected counts and sums are computed from g.state, so records already seeded there
 * count too. Handlers swapped in with g.on make chosen pages fail.
 */
package com.torritor.moneylocker.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.DatePicker;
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
public class TradeSettleDetailTest {
    /**
     * In ISO form, the first seven characters are the month label, and startsWith(today) matches
     * any timestamp on that day.
     */
    private final String today = LocalDate.now().toString();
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
     * Adds trade i for 100001, paid today at 10:i with money in fen, so pay_time follows the order
     * of i.
     */
    private void addTrade(int i, long money, String state) {
        g.state.withArray("trades").addObject().put("listid", "TT" + i).put("mch_id", "100001").put("pay_type", "1")
                .put("total_money", money).put("pay_time", today + String.format(" 10:%02d:00", i)).put("trade_state", state);
    }

    /**
     * Adds settlement i with listid SS plus two digits and a settle amount of 100 + i fen. The
     * order amount is 200 + i fen, bank_time is 09:i and pay_time is 08:i, so SS24 shows 1.24 and
     * 2.24.
     */
    private void addSettlement(int i, String state) {
        g.state.withArray("settlements").addObject().put("listid", String.format("SS%02d", i)).put("mch_id", "100001")
                .put("settle_amount", 100 + i).put("bank_time", today + String.format(" 09:%02d:00", i))
                .put("total_money", 200 + i).put("pay_type", "2").put("pay_time", today + String.format(" 08:%02d:00", i))
                .put("settle_type", "1").put("state", state);
    }

    /** Count and sum of today's records of 100001 in the state (trades: paid ones). */
    private long[] todayFigures(String key, String time, String money) {
        long[] f = new long[2];
        // path on a missing key yields a missing node, which iterates as empty, so an absent array
        // gives zero count and sum.
        for (JsonNode t : g.state.path(key)) {
            // Only 100001's records dated today count. For trades, only trade_state "2" counts, so
            // TT3 with state "1" is left out.
            if ("100001".equals(t.path("mch_id").asText()) && t.path(time).asText().startsWith(today)
                    && (!key.equals("trades") || "2".equals(t.path("trade_state").asText()))) {
                f[0]++;
                f[1] += t.path(money).asLong();
            }
        }
        return f;
    }

    /** The month screen as Home opens it, its row of today tapped; returns the day screen it starts. */
    private Activity openToday(int detailType) {
        // Opens the month screen directly with the detailType extra, 1 for trades and any other
        // value for settlements.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailListMonthActivity.class).putExtra("detailType", detailType);
        Activity month = Robolectric.buildActivity(DetailListMonthActivity.class, intent).setup().get();
        assertEquals(today.substring(0, 7), ((TextView) month.findViewById(R.id.tv_receive_month)).getText().toString());
        ListView list = month.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() > 0));
        // Picks the state array, its time field and its money field for the type.
        String[] key = detailType == 1 ? new String[]{"trades", "pay_time", "total_money"} : new String[]{"settlements", "bank_time", "settle_amount"};
        long[] f = todayFigures(key[0], key[1], key[2]);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are matched by their date text, so today's row is found wherever it sits in the
            // list.
            if (today.equals(((TextView) row.findViewById(R.id.tv_trade_date)).getText().toString())) {
                assertEquals("共" + f[0] + "笔", ((TextView) row.findViewById(R.id.tv_trade_total_count)).getText().toString());
                // The sum is in fen and printed with two decimals. TT1 and TT2 add 3345 fen,
                // ￥33.45, on top of any seeded paid trades of today.
                assertEquals(String.format("￥%.2f", f[1] / 100.0), ((TextView) row.findViewById(R.id.tv_trade_total_money)).getText().toString());
                shadowOf(list).performItemClick(i);
                Intent next = shadowOf(month).getNextStartedActivity();
                // The day screen is built from the intent the month screen started, so it opens
                // with that row's extras.
                Activity day = Robolectric.buildActivity(DetailListDayActivity.class, next).setup().get();
                assertEquals("共" + f[0] + "笔", ((TextView) day.findViewById(R.id.tv_count)).getText().toString());
                return day;
            }
        }
        // Reached only when no row shows today's date.
        throw new AssertionError("no row for " + today);
    }

    private int sent(String action) {
        // Counts every recorded request with that action over the whole test.
        int n = 0;
        for (JsonNode r : g.requests) {
            n += action.equals(r.path("action").asText()) ? 1 : 0;
        }
        return n;
    }

    private void pickStatus(Activity day, int option) {
        day.findViewById(R.id.tv_trade_status).performClick();
        // The status picker is a popup, and the newest popup is taken to be the one this click
        // opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // option is a position in the popup list: the tests use 1 for 处理中, 2 for 成功 and 3 for 失败.
        shadowOf((ListView) popup.getContentView().findViewById(R.id.listview)).performItemClick(option);
    }

    @Test
    public void tradeMonthSumsPaidTradesAndOpensTheDay() {
        addTrade(1, 1000, "2");
        addTrade(2, 2345, "2");
        addTrade(3, 999, "1");
        Activity day = openToday(1);
        ListView list = day.findViewById(R.id.listview);
        // Waits until the day list holds exactly today's paid trades.
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == (int) todayFigures("trades", "pay_time", "total_money")[0]));
        View top = list.getAdapter().getView(0, null, list);
        // TT2, at 10:02, is the later of the two paid trades added here. TT3, at 10:03, is unpaid
        // and not listed.
        assertEquals("TT2", ((TextView) top.findViewById(R.id.tv_listid)).getText().toString());
        assertEquals("23.45", ((TextView) top.findViewById(R.id.tv_total_money)).getText().toString());
        // The day query asks only for trade_state "2".
        assertEquals("2", g.requests.get(g.requests.size() - 1).path("data").path("trade_state").asText());
    }

    @Test
    public void settlementDayPagesFiltersByStateAndOpensOneSettlement() throws Exception {
        for (int i = 0; i < 25; i++) {
            // States cycle through "0", "1", "2" and "3" by i % 4 over the 25 settlements.
            addSettlement(i, String.valueOf(i % 4));
        }
        Activity day = openToday(2);
        ListView list = day.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() >= 20));
        // With no status picked, the first day query sends the states 0,1,2.
        assertEquals("0,1,2", g.requests.get(g.requests.size() - 1).path("data").path("state").asText());
        // Selecting the last of the first 20 rows loads the second page.
        list.setSelection(19);
        int all = (int) todayFigures("settlements", "bank_time", "settle_amount")[0];
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == all));
        list.setSelection(all - 1);
        // The wait's result is ignored. It only pauses long enough for a third request to appear
        // if load-more were still on.
        long until = System.currentTimeMillis() + 300;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, sent("settle_day_qry")); // a short page switched load-more off

        // 成功 ("1"): the six successful ones of the 25
        pickStatus(day, 2);
        // State "1" falls on i = 1, 5, 9, 13, 17 and 21, which gives six rows with SS21, the
        // latest, first.
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 6));
        assertEquals("成功", ((TextView) day.findViewById(R.id.tv_trade_status)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("成功", ((TextView) row.findViewById(R.id.tv_trade_status)).getText().toString());
        assertEquals("SS21", ((TextView) row.findViewById(R.id.tv_listid)).getText().toString());
        // 处理中 ("0") takes the in-progress state "3" too
        pickStatus(day, 1);
        // Seven settlements with "0" (i = 0, 4, ..., 24) and six with "3" (i = 3, 7, ..., 23) make
        // 13.
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 13));

        // a settlement row opens DetailItemActivity with what the row shows and its order
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(day).getNextStartedActivity();
        Activity item = Robolectric.buildActivity(DetailItemActivity.class, next).setup().get();
        // Row 0 is SS24, the latest in-progress settlement, with 124 fen settled and 224 fen
        // ordered. settle_type "1" is shown as a transfer way, and pay_type "2" is shown as sent.
        assertEquals("SS24", ((TextView) item.findViewById(R.id.tv_order_id)).getText().toString());
        assertEquals("1.24", ((TextView) item.findViewById(R.id.tv_settle_amount)).getText().toString());
        assertEquals("D0秒到银行卡", ((TextView) item.findViewById(R.id.tv_transfer_way)).getText().toString());
        assertEquals("处理中", ((TextView) item.findViewById(R.id.tv_transfer_status)).getText().toString());
        assertEquals(today + " 09:24:00", ((TextView) item.findViewById(R.id.tv_transfer_time)).getText().toString());
        assertEquals("2.24", ((TextView) item.findViewById(R.id.tv_order_amount)).getText().toString());
        assertEquals("2", ((TextView) item.findViewById(R.id.tv_pay_type)).getText().toString());
        assertEquals(today + " 08:24:00", ((TextView) item.findViewById(R.id.tv_trade_time)).getText().toString());

        // 失败 ("2") with 20 more: 26 pages on in its state, a failed page asked for again
        for (int i = 25; i < 45; i++) {
            addSettlement(i, "2");
        }
        // Passing null returns the current handler, and the wrapper below delegates to it for page
        // 1. Any later page fails with 忙.
        Gateway.Action real = g.on("settle_day_qry", null);
        g.on("settle_day_qry", r -> {
            if (r.num("page") > 1) throw new Gateway.Fail("9", "忙");
            return real.handle(r);
        });
        pickStatus(day, 3);
        // Six "2" settlements among the first 25 plus the 20 added make 26, which is a full page
        // of 20 followed by a page of 6.
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 20));
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> "忙".equals(ShadowToast.getTextOfLatestToast())));
        g.on("settle_day_qry", real);
        // With the real handler back, the same selection fetches the remaining six.
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 26));
        row = list.getAdapter().getView(25, null, list);
        assertEquals("失败", ((TextView) row.findViewById(R.id.tv_trade_status)).getText().toString());

        // a pull that finds none left stops its spinner
        g.state.putArray("settlements");
        SwipeRefreshLayout swipe = day.findViewById(R.id.swipe_layout);
        // AppTestSupport.refresh triggers the swipe refresh. The no-data view must show even
        // though nothing came back.
        AppTestSupport.refresh(swipe);
        assertTrue(AppTestSupport.waitFor(() -> day.findViewById(R.id.tv_null_data).getVisibility() == View.VISIBLE));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void pickedMonthIsQueriedAndAnEmptyMonthShowsNoData() {
        addTrade(1, 1000, "2");
        // The one paid trade today keeps the current month non-empty before another month is
        // picked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailListMonthActivity.class).putExtra("detailType", 1);
        Activity month = Robolectric.buildActivity(DetailListMonthActivity.class, intent).setup().get();
        ListView list = month.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() > 0));
        month.findViewById(R.id.btn_date).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((DatePicker) picker.getContentView().findViewById(R.id.datePicker)).updateDate(2020, 0, 1);
        // DatePicker months start at 0, so month 0 is queried as -01. Pressing completion confirms
        // the pick and reloads the list, and a month with no records shows the no-data view.
        picker.getContentView().findViewById(R.id.completion).performClick();
        assertTrue(AppTestSupport.waitFor(() -> month.findViewById(R.id.tv_null_data).getVisibility() == View.VISIBLE));
        assertEquals("2020-01", g.requests.get(g.requests.size() - 1).path("data").path("month").asText());
    }
}
