/*
 * Thin wrappers over android.util.Log, using either one fixed tag or a tag the caller gives;
 * String.valueOf makes a null message log as "null".
 */
package com.torritor.moneylocker.util;

import android.util.Log;

/**
 * 日志工具类，android.util.Log 的简单封装
 */
public class LogUtil {
    private static final String TAG = "moneylocker";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void tagInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void tagError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
