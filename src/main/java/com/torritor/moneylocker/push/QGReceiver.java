/*
 * Handles JPush broadcasts. A registration-id broadcast stores the id in AppConfig and in default
 * preferences. A notification-received broadcast takes the custom JSON extra; a type 3001 trade
 * runs the same duplicate check, insert, notification and speech path as the Baidu receiver. Both
 * receivers share that trade table and duplicate key, and they derive notification ids the same
 * way, so the same trade through either service maps to one row key and one notification id.
 */
package com.torritor.moneylocker.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import cn.jpush.android.api.JPushInterface;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.main.PrepareActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.database.DbHelper;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QGReceiver extends BroadcastReceiver {
    /**
     * Set per trade message and shared with insertTrade; closed at the end of handleTradeMessage.
     */
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Only JSONException is caught here; any other exception reaches the catch in onReceive.
     */
    private void handleNotification(Context context, Bundle bundle) {
        //自定义消息json
        String customContentString = bundle.getString(JPushInterface.EXTRA_EXTRA);
        //自定义消息为空则不处理
        if (StringUtil.isBlank(customContentString)) {
            return;
        } else {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(customContentString);
                //只处理交易消息(3001)
                switch (jsonObject.optInt("type")) {
                    case 3001:
                        break;
                    default:
                        return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            handleTradeMessage(context, jsonObject);
        }
    }

    /**
     * The id comes from the trade code in the same way as in the Baidu receiver, so a trade posted
     * by both replaces rather than duplicates the notification.
     */
    private void showNotification(Context context, String title, String contentText, int notificationcode) {
        // 获取系统的通知管理
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // 做一个跳转意图，用于点击后，跳转到PrepareActivity
        Intent intent = new Intent(context, PrepareActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                0);

        // 创建通知对象
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.logo)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent).setDefaults(Notification.DEFAULT_SOUND)
                .getNotification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        manager.notify(notificationcode, notification);
    }

    /**
     * Missing fields become "" or 0 and are still used as the duplicate key.
     */
    private void handleTradeMessage(Context context, JSONObject jsonObject) {
        String tradeTime = jsonObject.optString("trade_time");
        String tradeCode = jsonObject.optString("trade_code");
        int tradeMoney = jsonObject.optInt("trade_money");
        String title = jsonObject.optString("title");
        String contentText = jsonObject.optString("content");

        dbHelper = new DbHelper(context);
        database = dbHelper.getReadableDatabase();
        // One row is enough to prove a duplicate; money is matched as its decimal string.
        Cursor cursor = database
                .query(DbHelper.TRADE_TABLE, new String[]{"_id"}, "trade_time=? and trade_code=? and trade_money=?", new String[]{tradeTime, tradeCode, tradeMoney + ""}, null, null, null, "1");
        cursor.moveToFirst();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //如果没有重复，则插入数据库,通知
        if (cursor.getCount() == 0 && StringUtil.isNotBlank(preferences.getString("current_account", ""))) {
            insertTrade(tradeTime, tradeCode, tradeMoney);
            // A code of up to 9 digits is its own notification id; any other code uses its hash.
            showNotification(context, title, contentText, tradeCode.matches("\\d{1,9}") ? Integer.parseInt(tradeCode) : tradeCode.hashCode());
            //播报
            if (AppConfig.speechSynthesizer != null) {
                // "1234" becomes "1,2,3,4," so each digit is spoken separately.
                StringBuffer code=new StringBuffer();
                for(int i=0;i<tradeCode.length();i++){
                    code.append(tradeCode.charAt(i)).append(",");
                }
                // Money is in hundredths, e.g. 1250 is spoken as 12.5.
                String speechWords = "已收订单尾号" + code.toString() + "，金额：" + (tradeMoney / 100.00) + "元。";
                LogUtil.debug(speechWords);
                AppConfig.speechSynthesizer.speak(speechWords, TextToSpeech.QUEUE_ADD, null, tradeCode);
            }
        }
        cursor.close();
        database.close();
    }

    /**
     * Uses the database opened by handleTradeMessage; a -1 row id is only logged.
     */
    private void insertTrade(String tradeTime, String tradeCode, int tradeMoney) {
        ContentValues values = new ContentValues();
        values.put("trade_time", tradeTime);
        values.put("trade_code", tradeCode);
        values.put("trade_money", tradeMoney);
        long rowId = database.insert(DbHelper.TRADE_TABLE, null, values);
        if (rowId == -1) {
            LogUtil.error("数据插入失败");
        } else {
            LogUtil.info("数据插入成功");
        }

    }

    /**
     * Other actions are ignored. A null extras bundle throws inside the try and is printed with
     * every other exception, so onReceive itself never throws.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        try {
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                AppConfig.jpushRegistrationId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                LogUtil.debug("极光注册id=" + AppConfig.jpushRegistrationId);
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor edit = preferences.edit();
                edit.putString("jg_device_id", AppConfig.jpushRegistrationId);
                // commit writes synchronously before returning.
                edit.commit();
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                handleNotification(context, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
