/*
 * Receives Baidu push callbacks. A successful bind stores the channel id in AppConfig and in
 * default preferences. A pass-through message whose custom JSON has type 3001 goes through a
 * duplicate check against the trade table. If no row matches its time, code and money and an
 * account is saved, the trade is inserted, a system notification is posted and a spoken
 * announcement is queued on the shared speech synthesizer. The other callbacks only log.
 * handleTradeMessage opens the database into a field that insertTrade writes through, so
 * insertTrade only works between that open and the close at its end.
 */
package com.torritor.moneylocker.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.main.PrepareActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.database.DbHelper;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.StringUtil;
import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

import org.json.JSONObject;

public class BDPushMessageReceiver extends PushMessageReceiver {
    public static final String TAG = BDPushMessageReceiver.class
            .getSimpleName();

    /**
     * These are set anew for each trade message and shared with insertTrade; the connection they
     * hold is closed when handleTradeMessage finishes.
     */
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Posting again with the same notificationcode replaces the earlier notification with that id
     * instead of adding another.
     */
    private void showNotification(Context context, String title, String contentText, int notificationcode) {
        // 获取系统的通知管理
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // 做一个跳转意图，用于点击后，跳转到PrepareActivity
        Intent intent = new Intent(context, PrepareActivity.class);
        // Request code 0 and flags 0 mean every notification built here shares one PendingIntent
        // that opens PrepareActivity.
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
        // Auto-cancel removes the notification once it is tapped; plain assignment drops any flags
        // the builder had set.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        manager.notify(notificationcode, notification);
    }

    /**
     * The triple of time, code and money is the duplicate key. Missing fields come back as "" from
     * optString and 0 from optInt, so such a message is still checked and stored with those empty
     * values.
     */
    private void handleTradeMessage(Context context, JSONObject jsonObject) {
        String tradeTime = jsonObject.optString("trade_time");
        String tradeCode = jsonObject.optString("trade_code");
        int tradeMoney = jsonObject.optInt("trade_money");
        String title = jsonObject.optString("title");
        String contentText = jsonObject.optString("content");

        dbHelper = new DbHelper(context);
        database = dbHelper.getReadableDatabase();
        // Limit "1" is enough because only whether any row exists matters; money is compared as
        // its decimal string, e.g. 1250 becomes "1250".
        Cursor cursor = database
                .query(DbHelper.TRADE_TABLE, new String[]{"_id"}, "trade_time=? and trade_code=? and trade_money=?", new String[]{tradeTime, tradeCode, tradeMoney + ""}, null, null, null, "1");
        cursor.moveToFirst();

        // "current_account" is what PrefsStore.saveCurrentAccount writes; with nothing saved the
        // default "" fails the check and the trade is dropped without insert, notice or speech.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //如果没有重复，则插入数据库,通知
        if (
                cursor.getCount() ==

                        0 &&

                        StringUtil.isNotBlank(preferences.getString("current_account", ""))) {
            // insertTrade writes through the database field opened above, so it must run before
            // database.close().
            insertTrade(tradeTime, tradeCode, tradeMoney);
            // A code of up to 9 digits is its own notification id; any other code uses its hash.
            showNotification(context, title, contentText, tradeCode.matches("\\d{1,9}") ? Integer.parseInt(tradeCode) : tradeCode.hashCode());
            //播报
            if (AppConfig.speechSynthesizer != null) {
                // Each character is followed by a comma, e.g. "1234" becomes "1,2,3,4,", so the
                // engine reads the digits one by one rather than as one number.
                StringBuffer code = new StringBuffer();
                for (int i = 0; i < tradeCode.length(); i++) {
                    code.append(tradeCode.charAt(i)).append(",");
                }
                // trade_money is in hundredths: 1250 gives 12.5 and 100 gives 1.0 in the spoken
                // amount.
                String speechWords = "已收订单尾号" + code.toString() + "，金额：" + (tradeMoney / 100.00) + "元。";
                LogUtil.debug(speechWords);
                // QUEUE_ADD plays this after any announcement already speaking; the trade code is
                // the utterance id.
                AppConfig.speechSynthesizer.speak(speechWords, TextToSpeech.QUEUE_ADD, null, tradeCode);
            }
        }
        // Both closes run whether or not a row was inserted.
        cursor.close();
        database.close();
    }

    /**
     * insert returns -1 on failure; that is only logged, and the caller still notifies and speaks.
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
     * Only errorCode 0 stores anything; the channel id goes to AppConfig.baiduChannelId in memory
     * and to "bd_device_id" through a synchronous commit.
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "绑定回调onBind" + " --> errorCode=" + errorCode
                + "; appid=" + appid + "; userId=" + userId + "; channelId="
                + channelId + "; requestId=" + requestId;

        Log.i(TAG, responseString);
        // 绑定成功
        if (errorCode == 0) {
            Log.i(TAG, "绑定成功");
            AppConfig.baiduChannelId = channelId;
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putString("bd_device_id", channelId);
            edit.commit();
        }
    }

    /**
     * The tag and notification callbacks from here on only log their arguments and change no
     * state.
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "删除标签onDelTags" + " --> errorCode=" + errorCode
                + "; successTags=" + sucessTags + "; failTags=" + failTags
                + "; requestId=" + requestId;

        Log.d(TAG, responseString);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        String responseString = "展示标签onListTags" + " --> errorCode=" + errorCode
                + "; tags=" + tags + "; requestId=" + requestId;

        Log.d(TAG, responseString);
    }

    /**
     * Pass-through messages are the only route into handleTradeMessage.
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        String responseString = "透传消息onMessage" + " --> message=" + message
                + "; customContentString=" + customContentString;

        Log.d(TAG, responseString);
        // A blank custom payload carries no trade, so it is ignored.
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
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            handleTradeMessage(context, jsonObject);
        }
    }

    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        String responseString = "通知到达onNotificationArrived" + " --> title="
                + title + "; description=" + description + "; customContent="
                + customContentString;

        Log.d(TAG, responseString);

    }

    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        String responseString = "通知点击onNotificationClicked" + " --> title="
                + title + "; description=" + description + "; customContent="
                + customContentString;

        Log.d(TAG, responseString);

    }

    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "设置标签onSetTags" + " --> errorCode=" + errorCode
                + "; successTags=" + sucessTags + "; failTags=" + failTags
                + "; requestId=" + requestId;

        Log.d(TAG, responseString);

    }

    /**
     * A successful unbind leaves AppConfig.baiduChannelId and the saved "bd_device_id" as they
     * were.
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "解绑服务onUnbind" + " --> errorCode=" + errorCode
                + "; requestId = " + requestId;

        Log.d(TAG, responseString);
        // 解绑定成功
        if (errorCode == 0) {
            Log.d(TAG, "解绑成功");
        }
    }

}
