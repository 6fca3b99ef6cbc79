/*
 * Reuses one shared Toast, so each new message replaces the visible text instead of queuing
 * another toast. The first call's context and duration stay with it, and blank content shows
 * nothing.
 */
package com.torritor.moneylocker.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static Toast toast = null;

    public static void showToast(Context context, String content) {
        showToast(context, content, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String content, int duration) {
        if (!StringUtil.isBlank(content)) {
            if (toast == null) {
                toast = Toast.makeText(context, content, duration);
            } else {
                toast.setText(content);
            }
            toast.show();
        }
    }
}
