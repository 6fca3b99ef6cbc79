/*
 * Tests the merchant list screens against a gateway started fresh for each test and logged in as
 * merchant 100001. The screens covered are unsettled and frozen funds, recommended merchants by
 * level, code inventory and the in-app web page. Each test opens an activity and waits with
 * AppTestSupport.waitFor until the gateway's reply shows in its views. It then follows started
 * intents into the next screen. The helpers count data rows apart from the load-more footer, drive
 * the state filter popup, and force a layout pass so that a list really reaches its end.
 */
package com.torritor.moneylocker.activity.merchant;

import static com.torritor.moneylocker.activity.merchant.MerchantInfoJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gateway.Gateway;

/** Jobs 7-10 of the merchant issue: unsettled and frozen funds, recommended merchants, inventory, web page. */
@RunWith(RobolectricTestRunner.class)
public class MerchantListsJobsTest {
    /**
     * Recreated in setUp and stopped in tearDown, so a handler replaced with g.on in one test does
     * not carry over to the next.
     */
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        // The web page test expects this same id, 100001, as the mch_id it hands to the page.
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    private static int rows(ListView list) {
        // The adapter's count includes the footer row, so subtracting the footers leaves only data
        // rows. For example, 12 records plus one footer give a count of 13 and 12 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Picks a state in the filter popup and presses 查询. */
    private static void filter(Activity a, int position) {
        a.findViewById(R.id.statusLayout).performClick();
        // The filter options live in the most recently shown popup window, found through the
        // application shadow rather than the activity.
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        // The position doubles as the item id, and no row view is needed for the listener to get
        // the index.
        items.performItemClick(null, position, position);
        a.findViewById(R.id.next).performClick();
    }

    /** Scrolls the list to its end, which loads the next page. */
    private static void scrollToEnd(ListView list) {
        // The last adapter position is the footer, so selecting it moves the list to its very end.
        list.setSelection(list.getAdapter().getCount() - 1);
        // The selection only takes effect when the list lays out its children, so the test runs an
        // explicit pass at a fixed 480x800 size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void unsettledFundsLeadToFrozenOrdersPagedAndFiltered() {
        Activity u = Robolectric.setupActivity(UnsettleActivity.class);
        // Only freezeMoney is waited for; unsettleMoney is read straight after, so both are
        // expected to be filled together.
        assertTrue(AppTestSupport.waitFor(() -> "157.50".equals(text(u, R.id.freezeMoney))));
        assertEquals("249.25", text(u, R.id.unsettleMoney));
        u.findViewById(R.id.freezeMoneyLayout).performClick();
        // The intent started by the click is replayed into a built FreezeOrderActivity, so any
        // extras it carries reach the new screen.
        Intent i = shadowOf(u).getNextStartedActivity();
        Activity f = Robolectric.buildActivity(FreezeOrderActivity.class, i).setup().get();
        ListView list = f.findViewById(R.id.listView);
        // the first page loads as the list's footer shows (the next may follow at once)
        assertTrue(AppTestSupport.waitFor(() -> rows(list) >= 10));
        assertEquals("F2026120060011", ((FreezeOrder) list.getAdapter().getItem(0)).getOrder_id());
        scrollToEnd(list);
        // Twelve rows means exactly two pages have loaded: the first holds at least 10. The footer
        // text below confirms that paging stopped.
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 12));
        assertEquals("没有更多了", text(f, R.id.loadMore_tv));

        filter(f, 2); // 已解冻: one short page
        // A filter replaces the list rather than appending to it, so the count drops from 12 to 3.
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 3));
        assertEquals("已解冻", ((FreezeOrder) list.getAdapter().getItem(0)).getFreeze_state_str());
        filter(f, 0); // 全部 again: both pages load
        assertTrue(AppTestSupport.waitFor(() -> rows(list) >= 10));
        scrollToEnd(list);
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 12));

        g.on("freeze_list_query", r -> null); // a reply without records
        filter(f, 1);
        // After a reply without records the list must be emptied, not left holding the previous
        // filter's rows.
        assertTrue(AppTestSupport.waitFor(() -> rows(list) == 0));
    }

    @Test
    public void recommendedMerchantsByLevelWithVipCountsAndProfit() {
        Activity a = Robolectric.setupActivity(SubordinateMerchantActivity.class);
        // Both level counts come from the first reply; the test waits only for level 1.
        assertTrue(AppTestSupport.waitFor(() -> "6".equals(text(a, R.id.level1Count))));
        assertEquals("1", text(a, R.id.level2Count));
        ListView list = a.findViewById(R.id.listView);

        // The figures and the list are asserted with no wait after the click, so switching level
        // must work from data that is already loaded.
        a.findViewById(R.id.level1MerchantLayout).performClick();
        assertEquals("1家", text(a, R.id.vipCount));
        assertEquals("62.5元", text(a, R.id.vipMoney));
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("吴十面馆", ((SubordinateMerchant) list.getAdapter().getItem(0)).getMch_name());

        a.findViewById(R.id.level2MerchantLayout).performClick();
        assertEquals("8.0元", text(a, R.id.vipMoney));
        assertEquals("郑一花店", ((SubordinateMerchant) list.getAdapter().getItem(0)).getMch_name());
    }

    @Test
    public void inventoryCountsTheAgentsCodes() {
        Activity a = Robolectric.setupActivity(InventoryActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "38".equals(text(a, R.id.total))));
        assertEquals("30", text(a, R.id.left));
        assertEquals("1", text(a, R.id.notUsed));
        assertEquals("1", text(a, R.id.notActivated));
        assertEquals("1", text(a, R.id.activated));
        assertEquals("5", text(a, R.id.transfer));
    }

    @Test
    public void webPageLoadsAndReceivesTheSession() {
        // The help page is served by the test gateway, so its address is built from g.base().
        String page = g.base() + "/help_qg.html";
        Activity a = Robolectric.buildActivity(H5Activity.class,
                new Intent().putExtra("title", "帮助").putExtra("page", page)).setup().get();
        WebView web = a.findViewById(R.id.webView);
        assertEquals("帮助", text(a, R.id.title_text));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // The override must return true for the session URL. The client then loads a
        // javascript:init({...}) URL whose JSON carries the logged-in mch_id and the current
        // session id.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, g.base() + "/app_get_session.action"));
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:init({"));
        assertTrue(js.contains("\"mch_id\":\"100001\"") && js.contains(AppConfig.currentAccount.getSession_id()));
    }
}
