/*
 * Reads and writes gesture-lock state in the default shared preferences, each key prefixed with
 * the current merchant id so accounts on one device keep separate values. The password is stored
 * only as the MD5 hash of the pattern string, next to a switch flag, a trace flag and a one-time
 * tips flag.
 */
package com.torritor.moneylocker.activity.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.util.Md5Util;

/**
 * 手势密码设置的一些属性，例如：密码，开关。
 */
public class GestureSettings {
    public SharedPreferences prefs;
    /**
     * Static and overwritten by every constructor call with the current account's id; the
     * activities read it directly to build the same keys, and it is joined to each key by string
     * conversion.
     */
    public static Object merchantId;

    public GestureSettings(Context ctx) {
        merchantId = AppConfig.currentAccount.getMch_id();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public void savePassword(String pwd) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(merchantId + "gesture_password", Md5Util.md5(pwd));
        editor.putBoolean(merchantId + "gesture_switch", true);
        editor.commit();
    }

    public boolean isGestureEnabled() {
        boolean enabled = prefs.getBoolean(merchantId + "gesture_switch", false);
        if (enabled) {
            // A switch flag without a stored hash still counts as disabled, as after clearPassword
            // writes a null string.
            return (prefs.getString(merchantId + "gesture_password", null) != null);
        }
        return false;
    }

    public boolean isTraceShown() {
        return prefs.getBoolean(merchantId + "gesture_show_trace", true);
    }

    public void clearPassword() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(merchantId + "gesture_password", null);
        editor.putBoolean(merchantId + "gesture_switch", false);
        editor.commit();
    }

    /**
     * 是否需要显示手势密码的使用说明
     */
    public boolean shouldShowTips() {
        // Defaults to true and then writes false, so only the first call per merchant returns true
        // until resetGestureTips re-arms it.
        boolean need = prefs.getBoolean(merchantId + "needToShowGestureTips", true);
        if (need) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(merchantId + "needToShowGestureTips", false);
            editor.commit();
        }
        return need;
    }

    /**
     * 忘记手势密码的时候的操作
     */
    public void resetGestureTips() {
        prefs.edit().putBoolean(merchantId + "needToShowGestureTips", true).commit();
        // Forgetting the gesture also removes the stored hash and the switch flag.
        clearPassword();
    }

    public String getPassword() {

        return prefs.getString(merchantId + "gesture_password", null);
    }
}
