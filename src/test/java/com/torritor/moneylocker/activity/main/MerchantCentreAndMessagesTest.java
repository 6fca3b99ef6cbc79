/*
 * Covers the trade notice list, voice settings, merchant centre and about screens, logged in as
 * 100001 unless a test logs in again. Trades are written straight into the app's SQLite table
 * instead of being fetched, and the list reads them back filtered to the local date, so one test
 * moves the default time zone and tearDown restores it. Each screen is reached through the Intent
 * the previous one started, then built with Robolectric and checked through its views.
 */
package com.torritor.moneylocker.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.LoginActivity;
import com.torritor.moneylocker.activity.account.password.PasswordTypeActivity;
import com.torritor.moneylocker.activity.merchant.H5Activity;
import com.torritor.moneylocker.activity.merchant.InventoryActivity;
import com.torritor.moneylocker.activity.merchant.MerchantInfoActivity;
import com.torritor.moneylocker.activity.merchant.MerchantSettlementActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.database.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class MerchantCentreAndMessagesTest {
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        // Every test starts logged in as 100001; the inventory test logs in as 100002 on top of
        // that.
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        AppTestSupport.closeWindows();
        g.stop();
        // setDefault(null) makes the JVM fall back to its own default zone after the trade test
        // changed it.
        TimeZone.setDefault(null);
    }

    /**
     * Returns null when the click started nothing.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    private static void trade(String time, String code, int money) {
        // Writes one row to the trade table without the gateway; trade_time uses date and time
        // joined by a space, and trade_money is in cents.
        SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("trade_time", time);
        v.put("trade_code", code);
        v.put("trade_money", money);
        db.insert(DbHelper.TRADE_TABLE, null, v);
        db.close();
    }

    @Test
    public void tradeNoticesListTodaysTradesAndLeadToTheVoiceSwitch() {
        // a zone whose date is not the UTC date at this hour: today is the local date
        TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() % 86400000 >= 36000000 ? "Etc/GMT-14" : "Etc/GMT+12"));
        // The zone is chosen so the local date always differs from UTC's: from 10:00 UTC on,
        // Etc/GMT-14, which is UTC+14, is already on the next day, for example 15:00 UTC is 05:00
        // there; before 10:00, Etc/GMT+12, which is UTC-12, is still on the previous day.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        trade(today + " 09:30:00", "1001", 1234);
        // A trade on a past day, which the list must leave out.
        trade("2020-01-01 09:30:00", "1002", 500);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup title = home.findViewById(R.id.title_layout);
        // The trade notice entry is the second to last child of the title bar.
        TextView entry = (TextView) title.getChildAt(title.getChildCount() - 2);
        assertEquals("交易通知", entry.getText().toString());
        entry.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertStarts(MessageActivity.class, next);

        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
        ListView list = a.findViewById(R.id.listView);
        // Only the trade dated today in the local zone is listed.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(today, ((TextView) row.findViewById(R.id.tv_trade_date)).getText().toString());
        assertEquals("09:30:00", ((TextView) row.findViewById(R.id.tv_trade_time)).getText().toString());
        assertEquals("1001", ((TextView) row.findViewById(R.id.tv_trade_code)).getText().toString());
        // 1234 cents are shown as ￥12.34.
        assertEquals("￥12.34", ((TextView) row.findViewById(R.id.tv_trade_money)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tv_null_data).getVisibility());

        ViewGroup bar = a.findViewById(R.id.title_layout);
        // The voice settings entry is the last child of the title bar.
        TextView settings = (TextView) bar.getChildAt(bar.getChildCount() - 1);
        assertEquals("语音设置", settings.getText().toString());
        settings.performClick();
        Intent tts = shadowOf(a).getNextStartedActivity();
        assertStarts(TtsSettingActivity.class, tts);

        // voice is on by default; the switch turns it off and on again
        Activity s = Robolectric.buildActivity(TtsSettingActivity.class, tts).setup().get();
        SwitchCompat sw = s.findViewById(R.id.switchBtn);
        // The switch starts checked and a synthesizer already exists.
        assertTrue(sw.isChecked());
        assertNotNull(AppConfig.speechSynthesizer);
        sw.setChecked(false);
        // Unchecking drops AppConfig.speechSynthesizer and stores tts_usable false; checking again
        // creates a synthesizer.
        assertNull(AppConfig.speechSynthesizer);
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(s).getBoolean("tts_usable", true));
        sw.setChecked(true);
        assertNotNull(AppConfig.speechSynthesizer);
    }

    @Test
    public void noTradeTodayShowsTheEmptyText() {
        trade("2020-01-01 09:30:00", "1002", 500);
        // Built without an Intent; only a past day trade exists, so the list is empty and the
        // empty text is shown.
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_null_data).getVisibility());
    }

    @Test
    public void merchantCentreAndSettingsOpenTheirScreens() {
        MerchantActivity m = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        assertEquals("好味小吃", ((TextView) m.findViewById(R.id.tv_mch_name)).getText().toString());
        // The centre shows no back arrow.
        assertEquals(View.GONE, m.findViewById(R.id.title_back).getVisibility());
        assertStarts(MerchantInfoActivity.class, click(m, R.id.merchant_base_info));
        assertStarts(MerchantSettlementActivity.class, click(m, R.id.merchant_settle_info));
        assertStarts(InventoryActivity.class, click(m, R.id.inventory));
        Intent about = click(m, R.id.merchant_setting);
        assertStarts(AboutActivity.class, about);

        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("1.2.6", ((TextView) a.findViewById(R.id.versionName)).getText().toString());
        assertStarts(PasswordTypeActivity.class, click(a, R.id.merchant_password_modify));
        Intent help = click(a, R.id.help_center);
        assertStarts(H5Activity.class, help);
        // The help centre opens as a web page on the gateway's base address.
        assertEquals(g.base() + "/help_qg.html", help.getStringExtra("page"));
        assertEquals("帮助中心", help.getStringExtra("title"));
        Intent login = click(a, R.id.btn_logout);
        // Logging out from the about screen also finishes the merchant centre and opens
        // LoginActivity.
        assertTrue(m.isFinishing());
        assertStarts(LoginActivity.class, login);
    }

    @Test
    public void merchantCentreOfAgentTypeZeroHasNoInventory() {
        // Logs in again as 100002, the agent type zero merchant, whose centre hides the inventory
        // entry.
        AppTestSupport.login(g, "100002");
        MerchantActivity m = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        assertEquals("街角便利店", ((TextView) m.findViewById(R.id.tv_mch_name)).getText().toString());
        assertEquals(View.GONE, m.findViewById(R.id.inventory).getVisibility());
    }
}
