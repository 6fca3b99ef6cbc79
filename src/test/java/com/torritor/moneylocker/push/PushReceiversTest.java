/*
 * Tests the push path by broadcasting trade messages on the JPush and Baidu receiver actions, with
 * a gateway running and merchant 100001 logged in. Each test then reads back the effects: rows in
 * the trade table, notifications posted through the NotificationManager shadow, and text given to
 * the speech synthesizer shadow. Both broadcast helpers idle the main looper after sending, so the
 * receivers have finished before anything is asserted. The cases covered are registration ids
 * reaching AppConfig and the default prefs, one trade arriving on both channels, and the messages
 * that must stay silent.
 */
package com.torritor.moneylocker.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.activity.main.PrepareActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseApplication;
import com.torritor.moneylocker.database.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
    /**
     * Trade payload template, where %s is the trade code and %d the amount. The spoken checks read
     * 1250 as 12.5 and 800 as 8.0, so the amount is in hundredths. Type 3001 is the only type the
     * tests expect to be stored.
     */
    private static final String TRADE = "{\"type\":3001,\"trade_time\":\"2026-12-15 10:20:30\",\"trade_code\":\"%s\","
            + "\"trade_money\":%d,\"title\":\"收款到账\",\"content\":\"收款成功\"}";
    private Application app;
    private Gateway g;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test gets its own gateway with merchant 100001 logged in, and tearDown stops that
        // gateway.
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    private void jpush(String extra) {
        // The broadcast is only queued on the main looper. Idling it runs the receiver, so callers
        // can assert straight after this returns.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void baidu(String custom) {
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, "收款到账").putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, custom));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int trades() {
        SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
        // queryNumEntries returns a long. These tests only ever see 0 to 2 rows, so the int cast
        // is exact.
        int n = (int) DatabaseUtils.queryNumEntries(db, DbHelper.TRADE_TABLE);
        db.close();
        return n;
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void registrationIdsReachAppConfigAndPrefs() {
        // Runs anything already posted to the main looper, so the registration values are in place
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(JPushInterface.getRegistrationID(app), AppConfig.jpushRegistrationId);
        assertEquals(AppConfig.jpushRegistrationId, prefs.getString("jg_device_id", null));
        assertNotNull(AppConfig.baiduChannelId);
        assertEquals(AppConfig.baiduChannelId, prefs.getString("bd_device_id", null));
    }

    @Test
    public void tradeOverBothChannelsIsStoredNotifiedAndSpokenOnce() {
        jpush(String.format(TRADE, "2345", 1250));
        assertEquals(1, trades());
        assertEquals(1, notifications());
        // The notification is looked up under the trade code as its id, 2345 here.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2345);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PrepareActivity.class.getName(), open.getComponent().getClassName());
        // Each digit of trade code 2345 is followed by a comma, and 1250 is spoken as 12.5.
        assertEquals("已收订单尾号2,3,4,5,，金额：12.5元。", shadowOf(AppConfig.speechSynthesizer).getLastSpokenText());

        // the same trade over Baidu is not stored again; another one is
        baidu(String.format(TRADE, "2345", 1250));
        assertEquals(1, trades());
        // Only one utterance in total: the repeated trade was neither stored nor spoken.
        assertEquals(1, shadowOf(AppConfig.speechSynthesizer).getSpokenTextList().size());
        baidu(String.format(TRADE, "2346", 800));
        assertEquals(2, trades());
        assertEquals(2, notifications());
        assertEquals("已收订单尾号2,3,4,6,，金额：8.0元。", shadowOf(AppConfig.speechSynthesizer).getLastSpokenText());
    }

    @Test
    public void voiceOffOtherTypesAndLoggedOutAreSilent() {
        // commit writes synchronously, so startTts below already sees voice turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tts_usable", false).commit();
        BaseApplication.startTts();
        assertNull(AppConfig.speechSynthesizer);
        // Voice off still stores the trade; it only silences it.
        baidu(String.format(TRADE, "3001", 100));
        assertEquals(1, trades());

        // Only the type is changed, to 3002, so that field alone is what makes this message
        // ignored.
        jpush(String.format(TRADE, "3002", 100).replace("\"type\":3001", "\"type\":3002"));
        baidu("");
        // After current_account is removed, the otherwise valid 3001 trade that follows must be
        // dropped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("current_account").commit();
        jpush(String.format(TRADE, "3003", 100));
        // None of the three messages after the first added a row or a notification.
        assertEquals(1, trades());
        assertEquals(1, notifications());
    }
}
