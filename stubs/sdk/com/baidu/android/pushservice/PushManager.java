// Stand-in for the Baidu push SDK's PushManager (vendor jar, not on Maven Central): only the members the app calls.
// Binding answers at once with a broadcast of PushMessageReceiver.ACTION_RECEIVE ("bind", error 0) carrying this
// install's channel id, which is made once and kept in the stand-in's own preferences.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("baidu_push_standin", Context.MODE_PRIVATE);
    }

    /**
     * Starts the service and binds; loginType and apiKey are not checked here.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        resumeWork(context);
    }

    public static void resumeWork(Context context) {
        SharedPreferences prefs = prefs(context);
        String channelId = prefs.getString("channel_id", null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
        }
        prefs.edit().putBoolean("enabled", true).putString("channel_id", channelId).commit();
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, "bind");
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
        context.sendBroadcast(intent);
    }

    public static void stopWork(Context context) {
        // Only clears the flag and sends no broadcast, so onUnbind is never reached here. The
        // Baidu SDK unbinds and reports the result through onUnbind.
        prefs(context).edit().putBoolean("enabled", false).commit();
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }
}
