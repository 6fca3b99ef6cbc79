/*
 * Drives HomeActivity under Robolectric against a gateway that each test shapes through its state
 * and reads back through its recorded requests. Each test logs a merchant in, builds the home
 * screen, waits for the asynchronous replies to reach views, dialogs, the database or files, and
 * then clicks to see which screen the started Intent targets. Gateway edits only affect requests
 * sent after them, so tests build a second HomeActivity to see their effect. Checks that something
 * did not happen run after settle(), so a late reply cannot make them pass by chance.
 */
package com.torritor.moneylocker.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.aptitude.AptitudeActivity;
import com.torritor.moneylocker.activity.account.password.PwdSetActivity;
import com.torritor.moneylocker.activity.datareport.DataReportHomeActivity;
import com.torritor.moneylocker.activity.detail.DetailListMonthActivity;
import com.torritor.moneylocker.activity.merchant.BindCardActivity;
import com.torritor.moneylocker.activity.account.member.MemberApplyActivity;
import com.torritor.moneylocker.activity.merchant.H5Activity;
import com.torritor.moneylocker.activity.merchant.SubordinateMerchantActivity;
import com.torritor.moneylocker.activity.merchant.UnsettleActivity;
import com.torritor.moneylocker.activity.merchant.agent.ManageAgentMerchantActivity;
import com.torritor.moneylocker.activity.merchant.terminal.ManageTerminalMerchantActivity;
import com.torritor.moneylocker.activity.profit.ProfitActivity;
import com.torritor.moneylocker.activity.safepay.OpenActivity;
import com.torritor.moneylocker.activity.share.ShareActivity;
import com.torritor.moneylocker.activity.withdraw.WithdrawActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.database.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Gateway the app talks to during a test: tests edit its state to shape replies, and its
     * requests list records every call the app made.
     */
    private Gateway g;

    @Before
    public void setUp() throws Exception {
        // Started before each test and stopped in tearDown, so every test talks to its own gateway
        // run.
        g = AppTestSupport.startGateway();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the windows the test left open before the gateway they talked to is stopped.
        AppTestSupport.closeWindows();
        g.stop();
    }

    /** Home of the merchant, once its summary has arrived. */
    private HomeActivity open(String mchId) {
        // Logs mchId in on the gateway before the activity is built, so the requests home sends
        // are made for that merchant.
        AppTestSupport.login(g, mchId);
        // setup() runs create, start and resume in one go, which is when home sends its requests.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The unsettled text stays empty until the summary reply is applied, so it signals that
        // the figures are in; the assertion fails if waitFor gives up.
        assertTrue(AppTestSupport.waitFor(() -> !text(a, R.id.tv_sum_unsettle).isEmpty()));
        return a;
    }

    private int sent(String action) {
        // Counts recorded requests whose action field equals action; a request without that field
        // never matches.
        return (int) g.requests.stream().filter(r -> action.equals(r.path("action").asText())).count();
    }

    private static String text(Activity a, int id) {
        // Casts to TextView, so id must name a TextView or a subclass such as Button.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown dialog holding a text that contains s, or null. */
    private static Dialog dialog(String s) {
        // getShownDialogs also lists dialogs shown earlier, so each one is checked for still
        // showing; the first match in that list wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), s) != null) return d;
        }
        return null;
    }

    private static TextView find(View v, String s) {
        // Only visible TextViews match, and the match is by containment, so part of a longer text,
        // such as a title without its remainder, is enough.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        // Depth-first over children in order, so with several matches the earliest in the tree is
        // returned.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks v and returns the screen it started. */
    private static Intent click(Activity a, View v) {
        // getNextStartedActivity takes the Intent off Robolectric's queue and gives null when the
        // click started nothing; tests use that null to show a click was held back.
        v.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> c, Intent i) {
        // Compares the class name of the Intent's component; an Intent without an explicit
        // component fails here.
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    @Test
    public void summaryShowsTheFiguresOfTheMerchantsTradesAndSettlements() throws Exception {
        // Merchant 100001's figures from the gateway are shown with two decimals, the unsettled
        // one behind a label prefix.
        HomeActivity a = open("100001");
        assertEquals("458.00", text(a, R.id.tv_sum_traded));
        assertEquals("待结算:249.25", text(a, R.id.tv_sum_unsettle));
        assertEquals("207.32", text(a, R.id.sum_settled));
        assertEquals("1234.56", text(a, R.id.tv_balance_amount));
        assertEquals("88.00", text(a, R.id.tv_sum_profit));

        // a new paid trade and a finished settlement are counted at the next resume
        ObjectNode t = g.state.withArray("trades").addObject().put("mch_id", "100001").put("total_money", 1000);
        // With trade_state 2 the added trade is counted; total_money 1000 is in cents, so traded
        // goes from 458.00 + 10.00 to 468.00.
        t.put("trade_state", "2");
        ((ObjectNode) g.state.withArray("settlements").get(1)).put("state", "1");
        // A fresh activity is built because the edits only reach requests sent after them.
        HomeActivity b = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> "468.00".equals(text(b, R.id.tv_sum_traded))));
        assertEquals("待结算:0.00", text(b, R.id.tv_sum_unsettle));
        // Finishing the second settlement moves its amount from unsettled to settled: 207.32 +
        // 249.25 = 456.57, which leaves 0.00 unsettled.
        assertEquals("456.57", text(b, R.id.sum_settled));
    }

    @Test
    public void gridAndButtonsOfAgentTypeOneOpenTheirScreens() throws Exception {
        HomeActivity a = open("100001");
        // layout1 is the grid shown for agent type one; layout2, the other layout, is hidden.
        GridView grid = a.findViewById(R.id.layout1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout2).getVisibility());
        assertEquals(8, grid.getAdapter().getCount()); // 7 items, padded to two rows of 4
        // Expected screen for each grid position 0 to 6; the first two entries share
        // DetailListMonthActivity and differ only in detailType.
        Class<?>[] screens = {DetailListMonthActivity.class, DetailListMonthActivity.class, ProfitActivity.class,
                ManageAgentMerchantActivity.class, ManageTerminalMerchantActivity.class, DataReportHomeActivity.class,
                H5Activity.class};
        for (int i = 0; i < screens.length; i++) {
            // performItemClick with a null view goes straight to the grid's item listener, with
            // position and id both i.
            grid.performItemClick(null, i, i);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertStarts(screens[i], next);
            // Positions 0 and 1 pass detailType 1 and 2, that is position + 1.
            if (i < 2) assertEquals(i + 1, next.getIntExtra("detailType", 0));
            // The last item opens the web screen on the configured ad page.
            if (i == 6) assertEquals(AppConfig.adUrl, next.getStringExtra("page"));
        }

        Intent withdraw = click(a, a.findViewById(R.id.btn_withdraw));
        assertStarts(WithdrawActivity.class, withdraw);
        // The balance shown as 1234.56 is handed over in cents, 123456.
        assertEquals(123456, withdraw.getIntExtra("extra_balance", 0));
        Intent profit = click(a, a.findViewById(R.id.btn_profit));
        // The profit button passes withdraw type 2 and the profit 88.00 as 8800 cents.
        assertEquals(2, profit.getIntExtra("extra_withdraw_type", 0));
        assertEquals(8800, profit.getIntExtra("extra_balance", 0));
        // without a pay password the pay password is set first
        AppConfig.currentAccount.setHasPayPass(0);
        // Only the cached account changes, with no rebuild, so the pay password is checked at
        // click time.
        assertStarts(PwdSetActivity.class, click(a, a.findViewById(R.id.btn_withdraw)));
    }

    @Test
    public void agentTypesZeroAndThreeLayTheHomeOutDifferently() throws Exception {
        // Merchant 100002 gets layout2 in place of the grid, with the profit button and its
        // divider hidden.
        HomeActivity a = open("100002");
        assertEquals(View.GONE, a.findViewById(R.id.layout1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_profit).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_divider1).getVisibility());
        // In this layout the settle button passes detailType 2 and the gathering button 1, the
        // same numbers as grid positions 1 and 0.
        assertEquals(2, click(a, a.findViewById(R.id.btn_settle_detail2)).getIntExtra("detailType", 0));
        assertEquals(1, click(a, a.findViewById(R.id.btn_gathering_detail2)).getIntExtra("detailType", 0));
        assertStarts(H5Activity.class, click(a, a.findViewById(R.id.btn_tfb)));
        assertStarts(OpenActivity.class, click(a, a.findViewById(R.id.btn_safepay2)));

        // Agent type 3 on the gateway takes effect at the next login and build.
        g.merchant("100001").put("agent_type", "3");
        HomeActivity b = open("100001");
        GridView grid = b.findViewById(R.id.layout1);
        assertEquals(8, grid.getAdapter().getCount()); // 6 items: no 代理商户管理
        // With the agent merchant entry dropped, the terminal merchant entry moves up from
        // position 4 to 3.
        assertEquals("终端商户管理", ((com.torritor.moneylocker.bean.HomeGridItem) grid.getAdapter().getItem(3)).getText());
    }

    @Test
    public void bannersPageWithDotsAndOpenTheirJumps() throws Exception {
        HomeActivity a = open("100001");
        ViewGroup dots = a.findViewById(R.id.ad_dot_layout);
        // One dot per banner; the six appear once the banner reply is in.
        assertTrue(AppTestSupport.waitFor(() -> dots.getChildCount() == 6));
        ViewPager pager = a.findViewById(R.id.ad_viewPager);
        // The current page's dot is the disabled one: moving to page 1 re-enables dot 0 and
        // disables dot 1.
        assertFalse(dots.getChildAt(0).isEnabled());
        pager.setCurrentItem(1);
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(1).isEnabled());

        // instantiateItem builds the page view for a position, and clicking it runs that banner's
        // jump.
        Intent web = click(a, (View) pager.getAdapter().instantiateItem(pager, 0));
        assertStarts(H5Activity.class, web);
        // The page URL is built on the gateway's base address, so it follows wherever the gateway
        // was started.
        assertEquals(g.base() + "/h5/activity.html", web.getStringExtra("page"));
        assertEquals("钱柜", web.getStringExtra("title"));
        // Banners 1 to 5 each lead to a native screen instead of a web page.
        assertStarts(NoticeActivity.class, click(a, (View) pager.getAdapter().instantiateItem(pager, 1)));
        assertStarts(OpenActivity.class, click(a, (View) pager.getAdapter().instantiateItem(pager, 2)));
        assertStarts(MemberApplyActivity.class, click(a, (View) pager.getAdapter().instantiateItem(pager, 3)));
        assertStarts(SubordinateMerchantActivity.class, click(a, (View) pager.getAdapter().instantiateItem(pager, 4)));
        assertStarts(ShareActivity.class, click(a, (View) pager.getAdapter().instantiateItem(pager, 5)));
    }

    @Test
    public void riskHintIsHiddenWithoutMessageAndFreezesOnTypeFour() throws Exception {
        HomeActivity a = open("100001");
        // Waits until the hint query has been sent; with no hint on the gateway the tip stays
        // hidden.
        assertTrue(AppTestSupport.waitFor(() -> sent("hint_msg_query") > 0));
        assertEquals(View.GONE, a.findViewById(R.id.risk_tips).getVisibility());

        // A type 1 hint shows its message, but tapping the tip opens nothing and no freeze dialog
        // appears.
        g.merchant("100001").putObject("hint").put("type", "1").put("msg", "请尽快补充资料");
        HomeActivity b = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> b.findViewById(R.id.risk_tips).getVisibility() == View.VISIBLE));
        assertEquals("请尽快补充资料", text(b, R.id.msg));
        assertNull(click(b, b.findViewById(R.id.risk_tips)));
        assertNull(dialog("冻结"));

        // Type 4 also raises the frozen account dialog, and tapping the tip then leads to
        // AptitudeActivity.
        g.merchant("100001").putObject("hint").put("type", "4").put("msg", "账户已冻结");
        HomeActivity c = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> dialog("您的账号已被冻结") != null));
        assertEquals("账户已冻结", text(c, R.id.msg));
        assertStarts(AptitudeActivity.class, click(c, c.findViewById(R.id.risk_tips)));
    }

    @Test
    public void notActivatedMerchantIsHeldAtTheActivationDialog() throws Exception {
        // Merchant 100003 is not activated, so home raises the dialog asking for a login password
        // and a settlement card.
        HomeActivity a = open("100003");
        Dialog d = dialog("请先设置登录密码并绑定结算银行卡");
        assertNotNull(d);
        // other entries only bring the dialog back
        assertNull(click(a, a.findViewById(R.id.notSettleLayout)));
        // The activate button is found by its text inside the dialog; while the login password is
        // missing it opens PwdSetActivity with flag "1".
        Intent set = click(a, find(d.getWindow().getDecorView(), "去激活"));
        assertStarts(PwdSetActivity.class, set);
        assertEquals("1", set.getStringExtra("flag"));

        // Both the cached account and the gateway record get the login password, so the rebuilt
        // home only asks for the card.
        AppConfig.currentAccount.setHasLoginPass(1);
        g.merchant("100003").put("has_login_pass", 1);
        HomeActivity b = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No wait is used here, so this dialog must already be up once setup() returns.
        Dialog bind = dialog("请绑定结算银行卡。");
        assertStarts(BindCardActivity.class, click(b, find(bind.getWindow().getDecorView(), "去激活")));

        // the main tabs stay on home while the status is 5
        TabHost tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get().getTabHost();
        // The request for tab 2 is turned back to tab 0 while the merchant is still inactive.
        tabs.setCurrentTab(2);
        assertEquals(0, tabs.getCurrentTab());
    }

    @Test
    public void unsettledAmountOpensTheUnsettledFunds() throws Exception {
        HomeActivity a = open("100001");
        // The Intent from the unsettled area is used to build the screen it names.
        Intent next = click(a, a.findViewById(R.id.notSettleLayout));
        assertStarts(UnsettleActivity.class, next);
        Activity u = Robolectric.buildActivity(UnsettleActivity.class, next).setup().get();
        // The unsettled screen shows the same 249.25 as home's unsettled figure.
        assertTrue(AppTestSupport.waitFor(() -> "249.25".equals(text(u, R.id.unsettleMoney))));
    }

    @Test
    public void announcementsAreFetchedStoredAndTheUrgentOnesPaged() throws Exception {
        ((ObjectNode) g.state.withArray("notices").get(0)).put("publish_place", "1");
        // With the first notice's publish_place set to 1, home shows a paged dialog: the next
        // button moves on to the second notice and the finish button closes it.
        HomeActivity a = open("100001");
        assertTrue(AppTestSupport.waitFor(() -> dialog("系统升级通知：") != null));
        Dialog urgent = dialog("系统升级通知：");
        find(urgent.getWindow().getDecorView(), "下一条").performClick();
        assertNotNull(find(urgent.getWindow().getDecorView(), "结算时间调整："));
        find(urgent.getWindow().getDecorView(), "完成").performClick();
        assertFalse(urgent.isShowing());

        // the list shows the stored ones; opening it asks only for newer notices
        assertTrue(AppTestSupport.waitFor(() -> count("NOTICE") == 2));
        // A notice with id 3 is added on the gateway after the first two were stored locally.
        g.state.withArray("notices").addObject().put("id", 3).put("title", "春节放假").put("content", "放假安排")
                .put("publisher", "运营中心").put("publish_time", "2026-12-12 09:00:00").put("create_time", "2026-12-12");
        // The notices entry is found by its text in the title bar and its parent is clicked, since
        // the click listener sits on the container.
        Intent list = click(a, (View) find(a.findViewById(R.id.title_layout), "公告").getParent());
        assertStarts(NoticeActivity.class, list);
        NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class, list).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> count("NOTICE") == 3));
        // The last request carries id 2, the highest stored id, so only notices after it are asked
        // for.
        assertEquals("2", g.requests.get(g.requests.size() - 1).path("data").path("id").asText());
        android.widget.ListView lv = n.findViewById(R.id.listView);
        assertTrue(AppTestSupport.waitFor(() -> lv.getAdapter().getCount() == 3));
        // getView builds row 0 so the item click has a view; the newly fetched notice comes first.
        View row = lv.getAdapter().getView(0, null, lv);
        lv.performItemClick(row, 0, 0);
        Intent detail = shadowOf(n).getNextStartedActivity();
        // The detail screen is built from the Intent the list started and shows the new notice's
        // title and time.
        Activity d = Robolectric.buildActivity(NoticeDetailActivity.class, detail).setup().get();
        assertEquals("春节放假", text(d, R.id.title));
        assertEquals("2026-12-12", text(d, R.id.publish_time));
    }

    /** Lets replies already on their way arrive. */
    private static void settle() {
        // Spends a fixed 300 ms of wall time inside waitFor; used before checking that something
        // did not happen.
        long end = System.currentTimeMillis() + 300;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    private int count(String table) {
        // A new helper opens the app's database on each call and closes it afterwards, so no
        // handle stays open between calls.
        SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        int n = (int) android.database.DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return n;
    }

    @Test
    public void versionCheckOffersOptionalAndForcedUpgrades() throws Exception {
        // At first the gateway reports nothing newer, so no upgrade dialog appears.
        open("100001");
        assertTrue(AppTestSupport.waitFor(() -> sent("app_version_upgrade") > 0));
        settle();
        assertNull(dialog("有新版本更新"));

        // Raising the current version to 010300 offers an optional upgrade whose dialog names that
        // version and can be put off.
        g.state.with("app_version").put("current", "010300");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(AppTestSupport.waitFor(() -> dialog("有新版本更新：010300") != null));
        Dialog optional = dialog("有新版本更新");
        find(optional.getWindow().getDecorView(), "下次吧").performClick();
        assertFalse(optional.isShowing());

        // Raising the minimum as well makes the upgrade forced: the dialog offers upgrade or exit,
        // and exit finishes the activity and kills the process.
        g.state.with("app_version").put("min", "010300");
        HomeActivity b = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> dialog("有新版本更新") != null));
        Dialog forced = dialog("有新版本更新");
        assertNotNull(find(forced.getWindow().getDecorView(), "立即升级"));
        find(forced.getWindow().getDecorView(), "退出").performClick();
        assertTrue(b.isFinishing());
        // ShadowProcess records the kill instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cityFileIsReplacedWhenTheServedOneDiffers() throws Exception {
        // Temp file with a different city tree, for the gateway to serve.
        File served = File.createTempFile("cities", ".json");
        Files.write(served.toPath(), "{\"广东省\":{\"深圳市\":[\"南山区\"]}}".getBytes(StandardCharsets.UTF_8));
        // Where a downloaded city file is written; it does not exist while the bundled one is in
        // use.
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cities.json");
        open("100001");
        // the same file as the bundled one: nothing is fetched
        assertTrue(AppTestSupport.waitFor(() -> sent("addr_file_md5_query") > 0));
        settle();
        // After settle(), the absent local file shows the checksum matched and nothing was
        // downloaded.
        assertFalse(local.exists());

        // Mapping /cities.json to the temp file makes the served checksum differ, so the next home
        // downloads it.
        g.state.with("files").put("/cities.json", served.getPath());
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(AppTestSupport.waitFor(local::exists));
        // The local copy must match the served bytes exactly.
        assertEquals(new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        served.delete();
    }
}
