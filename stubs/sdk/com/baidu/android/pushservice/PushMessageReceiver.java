// Stand-in for the Baidu push SDK's PushMessageReceiver (vendor jar, not on Maven Central): the callbacks the app's
// receiver overrides, fed from two broadcasts: ACTION_MESSAGE (a pass-through message: EXTRA_MESSAGE and
// EXTRA_CUSTOM_CONTENT) and ACTION_RECEIVE (a result of PushManager: EXTRA_METHOD "bind" or "unbind").
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String EXTRA_MESSAGE = "message_string";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_CHANNEL_ID = "channel_id";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only messages and bind and unbind results reach the app here. The tag and notification
        // callbacks are never called, while the Baidu SDK calls them.
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if ("bind".equals(intent.getStringExtra(EXTRA_METHOD))) {
            // appid gets the package name, and userId and requestId get null. The Baidu SDK passes
            // its own ids.
            onBind(context, intent.getIntExtra(EXTRA_ERROR_CODE, 0), context.getPackageName(), null,
                    intent.getStringExtra(EXTRA_CHANNEL_ID), null);
        } else if ("unbind".equals(intent.getStringExtra(EXTRA_METHOD))) {
            onUnbind(context, intent.getIntExtra(EXTRA_ERROR_CODE, 0), null);
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);
}
