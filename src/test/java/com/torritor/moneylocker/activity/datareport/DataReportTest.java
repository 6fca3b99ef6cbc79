/*
 * Drives the data-report screens end to end against a Gateway started for each test, whose JSON
 * state each test seeds. The home screen opens the trade, activation-code and D0 reports, and
 * DetailActivity shows the rankings. Each test logs in as 100001, replaces or extends arrays in
 * g.state, opens a screen through Robolectric, waits for the asynchronous load, and then checks
 * labels, totals, chart series and started intents. Chart checks read the first LineDataSet of the
 * single chart in a container and count pixels of a colour in a rendered bitmap. Handlers swapped
 * in with g.on make a page fail, and g.requests records what the app sent.
 */
package com.torritor.moneylocker.activity.datareport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.datareport.chart.theme.ChartColors;
import com.torritor.moneylocker.activity.merchant.MerchantDetailActivity;
import com.torritor.moneylocker.base.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import gateway.Gateway;

/**
 * Native graphics mode makes draw produce rendered pixels, so the colour counts in the trade test
 * depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataReportTest {
    /**
     * Captured once per test instance, and every seeded time and chart index is relative to it. In
     * a 30-entry series, index 29 is today and index 28 is yesterday.
     */
    private final LocalDate today = LocalDate.now();
    private Gateway g;

    @Before
    public void setUp() {
        // Each test gets a fresh gateway and a session logged in as 100001, whose subordinates the
        // reports sum. tearDown stops the gateway so the next test starts clean.
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * Adds a trade and a profit record with the same listid. Money and profit are in fen, so 10000
     * prints as 100.00元, and pay_time is 10:00 on day. Only trade_state "2" reaches the totals, as
     * T2 with state "1" shows below.
     */
    private void trade(String listid, String mchId, long money, LocalDate day, String state, long profit) {
        g.state.withArray("trades").addObject().put("listid", listid).put("mch_id", mchId).put("pay_type", "0")
                .put("total_money", money).put("pay_time", day + " 10:00:00").put("trade_state", state);
        g.state.withArray("profits").addObject().put("listid", listid).put("agent_id", "100001")
                .put("profit_amount", profit).put("account_flag", "1");
    }

    /** The home entry tapped, the report it starts. */
    private <T extends Activity> T openFromHome(int entry, Class<T> report) {
        // The home screen is fully set up before the click, so its click handlers are in place
        // when performClick runs.
        Activity home = Robolectric.buildActivity(DataReportHomeActivity.class).setup().get();
        home.findViewById(entry).performClick();
        // The report is built from the intent the home screen started, so it receives the same
        // extras it would in the app.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(report.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(report, next).setup().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The chart last added to the container, its first series. */
    private LineChart chart(Activity a, int container) {
        ViewGroup host = a.findViewById(container);
        assertEquals(1, host.getChildCount()); // a switch replaces the chart, none piles up
        // R.id.chart is looked up inside that child, so the child may be a layout that wraps the
        // chart.
        return host.getChildAt(0).findViewById(R.id.chart);
    }

    private LineDataSet series(LineChart chart) {
        // Only the first data set is read, and the cast fails if that set is not a LineDataSet.
        return (LineDataSet) chart.getData().getDataSets().get(0);
    }

    /**
     * Counts pixels exactly equal to color, alpha included, by scanning every column and row.
     * Antialiased edges in a blended shade do not count.
     */
    private int pixels(Bitmap b, int color) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    private Bitmap draw(View v) {
        // Uses the view's laid-out size, so the view must already have a nonzero size or
        // createBitmap throws.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private void detailButton(Activity a) {
        ViewGroup title = a.findViewById(R.id.title_layout);
        // The detail button is taken as the last child of the title bar. The text check fails if
        // another view ends up last.
        View button = title.getChildAt(title.getChildCount() - 1);
        assertEquals("查看详情", ((TextView) button).getText().toString());
        button.performClick();
    }

    @Test
    public void tradeReportSumsSubordinatesDrawsChartsAndSwitchesSeries() {
        // putArray replaces any seeded trades and profits with empty arrays, so the totals come
        // only from the five trades below.
        g.state.putArray("trades");
        g.state.putArray("profits");
        // Within the last 30 days, 100004 has A1 at 100 yuan and A2 at 50 yuan, which gives
        // 150.00元. A3, 40 days back, falls outside the window. T1 alone makes the 20.00元 terminal
        // total, because T2 is unpaid.
        trade("A1", "100004", 10000, today, "2", 30);
        trade("A2", "100004", 5000, today.minusDays(1), "2", 15);
        trade("A3", "100004", 9000, today.minusDays(40), "2", 27);
        trade("T1", "100002", 2000, today, "2", 6);
        trade("T2", "100005", 7000, today, "1", 21);
        TradeDataReportActivity a = openFromHome(R.id.iv_dr_trade, TradeDataReportActivity.class);
        // The report loads asynchronously, and waiting for any text avoids reading tv_amount
        // before the response lands.
        assertTrue(AppTestSupport.waitFor(() -> text(a, R.id.tv_amount).length() > 0));
        assertEquals("150.00元", text(a, R.id.tv_amount));
        assertEquals("20.00元", text(a, R.id.tv_terminal_amount));

        LineChart agent = chart(a, R.id.rlContent);
        assertEquals("每日交易金额", series(agent).getLabel());
        assertEquals(30, series(agent).getEntryCount());
        // Index 29 holds today's A1 at 100 yuan, and index 28 holds yesterday's A2 at 50 yuan.
        assertEquals(100f, series(agent).getEntryForIndex(29).getY(), 0.001);
        assertEquals(50f, series(agent).getEntryForIndex(28).getY(), 0.001);

        // drawn in the series colour; a touch on today's point draws the marker over it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling the main looper first lets posted chart work finish before drawing. The marker
        // colour must be absent before any touch.
        assertTrue(pixels(draw(agent), ChartColors.COLORS[0]) > 0);
        int marker = a.getResources().getColor(R.color.black1);
        assertEquals(0, pixels(draw(agent), marker));
        // Today's point is the rightmost one, so the touch lands 12 dp inside the right edge at
        // half the chart's height.
        float right = agent.getWidth() - 12 * a.getResources().getDisplayMetrics().density;
        agent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, agent.getHeight() / 2f, 0));
        assertTrue(pixels(draw(agent), marker) > 0);

        // radioButton2 switches the upper section to profits. A1's 30 fen plus A2's 15 fen give
        // 0.45元, and today's point is 30 fen, shown as 0.3.
        a.findViewById(R.id.radioButton2).performClick();
        assertEquals("下级代理分润总金额：", text(a, R.id.tv_amount_title));
        assertEquals("0.45元", text(a, R.id.tv_amount));
        assertEquals("每日分润金额", series(chart(a, R.id.rlContent)).getLabel());
        assertEquals(0.3f, series(chart(a, R.id.rlContent)).getEntryForIndex(29).getY(), 0.001);
        // The lower section switches on its own. radioButton4 shows T1's 6 fen as 0.06元, and
        // radioButton3 returns to trade amounts, each time replacing the chart in rlContent2.
        a.findViewById(R.id.radioButton4).performClick();
        assertEquals("终端商户分润总金额：", text(a, R.id.tv_terminal_amount_title));
        assertEquals("0.06元", text(a, R.id.tv_terminal_amount));
        assertEquals("每日分润金额", series(chart(a, R.id.rlContent2)).getLabel());
        a.findViewById(R.id.radioButton3).performClick();
        assertEquals("20.00元", text(a, R.id.tv_terminal_amount));
        assertEquals("每日交易金额", series(chart(a, R.id.rlContent2)).getLabel());

        // The trade report's detail button asks for ranking type 1. The code and D0 reports use
        // types 2 and 3.
        detailButton(a);
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("EXTRA_DETAIL_TYPE", 0));
    }

    @Test
    public void agentTypeThreeSeesOnlyTheTradeReport() {
        // With the logged-in account's agent type, the code and D0 entries are visible.
        Activity home = Robolectric.buildActivity(DataReportHomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_dr_code).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_dr_d0_open).getVisibility());
        // The home screen is built again after the agent type changes, and the later assertions
        // check only the new instance.
        AppConfig.currentAccount.setAgentType("3");
        home = Robolectric.buildActivity(DataReportHomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_dr_trade).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.iv_dr_code).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.iv_dr_d0_open).getVisibility());
    }

    @Test
    public void codeAndD0ReportsCountActivationsAndPurchases() {
        // reg_codes is replaced, so only the three codes added here count.
        g.state.putArray("reg_codes");
        g.state.withArray("reg_codes").addObject().put("code_id", "1").put("mch_id", "100001").put("status", "2")
                .put("create_time", today.minusDays(50) + " 09:00:00").put("active_time", today + " 09:00:00");
        g.state.withArray("reg_codes").addObject().put("code_id", "2").put("mch_id", "100004").put("status", "2")
                .put("create_time", today.minusDays(40) + " 09:00:00");
        g.state.withArray("reg_codes").addObject().put("code_id", "3").put("mch_id", "100004").put("status", "1")
                .put("create_time", today + " 09:00:00");
        RegcodeDataReportActivity code = openFromHome(R.id.iv_dr_code, RegcodeDataReportActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> text(code, R.id.tv_amount).length() > 0));
        // Two codes have status "2", which gives 2个. Only code 1 has an active_time, today, which
        // matches the month figure of 1 and the 1 at index 29. Code 3, with status "1", adds
        // nothing.
        assertEquals("2个", text(code, R.id.tv_amount));
        assertEquals("1个", text(code, R.id.tv_amount_amonth));
        assertEquals("每日激活数", series(chart(code, R.id.rlContent)).getLabel());
        assertEquals(1f, series(chart(code, R.id.rlContent)).getEntryForIndex(29).getY(), 0.001);
        detailButton(code);
        assertEquals(2, shadowOf(code).getNextStartedActivity().getIntExtra("EXTRA_DETAIL_TYPE", 0));

        // d0_buys starts empty and gets two purchases today and one ten days back. All three make
        // 3个, and the week figure leaves out the one ten days back. The chart places that purchase
        // at index 29 - 10 = 19.
        g.state.putArray("d0_buys");
        g.state.withArray("d0_buys").addObject().put("mch_id", "100002").put("buy_time", today + " 10:00:00");
        g.state.withArray("d0_buys").addObject().put("mch_id", "100004").put("buy_time", today + " 11:00:00");
        g.state.withArray("d0_buys").addObject().put("mch_id", "100005").put("buy_time", today.minusDays(10) + " 10:00:00");
        D0DataReportActivity d0 = openFromHome(R.id.iv_dr_d0_open, D0DataReportActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> text(d0, R.id.tv_amount).length() > 0));
        assertEquals("3个", text(d0, R.id.tv_amount));
        assertEquals("2个", text(d0, R.id.tv_amount_aweek));
        assertEquals("每日购买数", series(chart(d0, R.id.rlContent)).getLabel());
        assertEquals(2f, series(chart(d0, R.id.rlContent)).getEntryForIndex(29).getY(), 0.001);
        assertEquals(1f, series(chart(d0, R.id.rlContent)).getEntryForIndex(19).getY(), 0.001);
        detailButton(d0);
        assertEquals(3, shadowOf(d0).getNextStartedActivity().getIntExtra("EXTRA_DETAIL_TYPE", 0));
    }

    private DetailActivity ranking(int type) {
        // Opens the ranking screen directly with the same type extra the detail buttons send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("EXTRA_DETAIL_TYPE", type);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private String cell(ListView list, int position, int id) {
        // Asks the adapter for a new row with no view to recycle, so the row is bound for that
        // position even when it is off screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private JsonNode lastRequest() {
        // Returns the last request the app sent, as recorded JSON holding action and data.
        return g.requests.get(g.requests.size() - 1);
    }

    @Test
    public void rankingsAppendPagesInRankOrderAndFollowTheSeries() {
        // 23 more direct subordinates (28 in all): subordinate i trades (i + 1) yuan, earning 100001 i fen
        for (int i = 0; i < 23; i++) {
            // Ids run from 200000 to 200022, and i = 0, 10 and 20 get agent_type "1".
            String id = String.valueOf(200000 + i);
            g.state.withArray("merchants").addObject().put("mch_id", id).put("parent", "100001")
                    .put("agent_type", i % 10 == 0 ? "1" : "0").put("owner_name", "商户" + i).put("mch_abbr", "店" + i);
            // Trade money is 100 * (i + 1) fen, so 商户22 trades 23 yuan.
            trade("R" + i, id, 100 * (i + 1), today, "2", 23 - i);
        }
        // Profits are rebuilt so the only ones are these 23, at 23 - i fen each. 商户0 earns the
        // most, 23 fen.
        g.state.putArray("profits");
        for (int i = 0; i < 23; i++) {
            g.state.withArray("profits").addObject().put("listid", "R" + i).put("agent_id", "100001").put("profit_amount", 23 - i);
        }
        DetailActivity a = ranking(1);
        ListView list = a.findViewById(R.id.listView);
        // A first page holds 20 rows, so the 28 ranked entries need a second page.
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() >= 20));
        assertEquals("600.00", cell(list, 0, R.id.tv4)); // 100004's seeded 600 yuan trade
        assertEquals("钱七", cell(list, 0, R.id.tv2));
        assertEquals("代理", cell(list, 0, R.id.tv3));
        assertEquals("商户22", cell(list, 3, R.id.tv2)); // after 100005 (180) and 100002 (50)
        // a failed load-more asks for its page again
        Gateway.Action real = g.on("agent_trade_sequence_qry", r -> {
            throw new Gateway.Fail("9", "忙");
        });
        // Selecting row 19, the last loaded row, triggers the load-more.
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> "忙".equals(ShadowToast.getTextOfLatestToast())));
        g.on("agent_trade_sequence_qry", real);
        // Position 20 then shows rank 21: the rank column is the position plus one, and the
        // retried page landed right after the first.
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 28));
        assertEquals("21", cell(list, 20, R.id.tv1));
        // a recycled row of rank 1 loses the badge further down
        View first = list.getAdapter().getView(0, null, list);
        // Passing the rank-1 row as convertView for position 25 checks that binding clears the
        // badge background instead of keeping it.
        assertNotNull(first.findViewById(R.id.tv1).getBackground());
        assertNull(list.getAdapter().getView(25, first, list).findViewById(R.id.tv1).getBackground());

        // Row 0 is 100004, so the click opens that merchant's detail with type 2.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(MerchantDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("100004", detail.getStringExtra("mch_id"));
        assertEquals(2, detail.getIntExtra("type", 0));

        // the profit series starts again at page 1, and its load-more asks for profit
        a.findViewById(R.id.radioButton2).performClick();
        assertEquals("分润金额（元）", text(a, R.id.tv_type));
        // (the list may still stand at its end, so its next page can follow at once)
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() >= 20 && "商户0".equals(cell(list, 0, R.id.tv2))));
        // 商户0 has the largest profit, 23 fen, shown as 0.23.
        assertEquals("0.23", cell(list, 0, R.id.tv4));
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 28));
        // The load-more after switching uses the profit action and asks for page 2, so the page
        // counter restarted with the series.
        assertEquals("agent_profit_sequence_qry", lastRequest().path("action").asText());
        assertEquals("2", lastRequest().path("data").path("page").asText());
    }

    @Test
    public void codeAndD0RankingsListSubAgents() {
        // withArray keeps any seeded codes and adds one that 100004 activated today, which is the
        // 1 in its ranking row.
        g.state.withArray("reg_codes").addObject().put("code_id", "9").put("mch_id", "100004").put("status", "2")
                .put("create_time", today + " 09:00:00");
        DetailActivity codes = ranking(2);
        ListView list = codes.findViewById(R.id.listView);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 1));
        assertEquals("代理激活数排行", text(codes, R.id.tv_title));
        assertEquals("钱七", cell(list, 0, R.id.tv2));
        assertEquals("1", cell(list, 0, R.id.tv4));

        DetailActivity d0 = ranking(3);
        ListView buys = d0.findViewById(R.id.listView);
        assertTrue(AppTestSupport.waitFor(() -> buys.getCount() == 1));
        assertEquals("代理D0数排行", text(d0, R.id.tv_title));
        assertEquals("1", cell(buys, 0, R.id.tv4)); // the seeded purchase of 100004 itself
    }
}
