/*
 * Loads push and device identifiers into AppConfig, routes to gesture verification, the main tabs
 * or the login screen, and then finishes itself. The work is done in onResume rather than
 * onCreate, so it runs each time the activity comes to the front.
 */
package com.torritor.moneylocker.activity.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.torritor.moneylocker.activity.account.LoginActivity;
import com.torritor.moneylocker.activity.gesture.GestureSettings;
import com.torritor.moneylocker.activity.gesture.GestureVerifyActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.StringUtil;

import java.util.UUID;

/**
 * 应用启动界面，用于判断是否需要打开手势页面。
 */

public class PrepareActivity extends BaseActivity
{
    @Override
    protected void onViewClick(View v)
    {

    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        AppConfig.baiduChannelId = preferences.getString("bd_device_id", "");

        // A stored registration id takes priority. JPush is asked only when the stored value is
        // blank, and the id it returns is not written back to preferences.
        AppConfig.jpushRegistrationId = preferences.getString("jg_device_id", "");
        if (StringUtil.isBlank(AppConfig.jpushRegistrationId))
        {
            AppConfig.jpushRegistrationId = JPushInterface.getRegistrationID(this);
        }
        LogUtil.debug("jPushRegistid=" + AppConfig.jpushRegistrationId);


        // A device id is created once and persisted: a random UUID with its hyphens removed gives
        // 32 lowercase hex characters. It is saved under "uuid" so later launches reuse it.
        AppConfig.deviceId = preferences.getString("uuid", "");
        if (StringUtil.isBlank(AppConfig.deviceId))
        {
            AppConfig.deviceId = UUID.randomUUID().toString().replaceAll("-", "").toLowerCase();
            editor.putString("uuid", AppConfig.deviceId);
            editor.apply();
        }

        GestureSettings gestureSettings = new GestureSettings(PrepareActivity.this);
        // An enabled gesture lock takes priority over the login-age check.
        if (gestureSettings.isGestureEnabled())
        {
            GestureVerifyActivity.start(PrepareActivity.this, "login");
        }
        else
        {
            Intent intent = new Intent();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. A last login within that span goes straight to
            // the main tabs, and an older one goes to login.
            if (System.currentTimeMillis() - AppConfig.currentAccount.getLast_login_time() <= 24 * 60 * 60 * 1000)//读取上次登录时间，判断是否要在24小时内重新登录
            {
                intent.setClass(PrepareActivity.this, MainTabActivity.class);
            }
            else
            {
                intent.setClass(PrepareActivity.this, LoginActivity.class);
            }
            startActivity(intent);
        }
        // finish runs on every path, so this screen leaves the back stack after routing.
        finish();
    }
}
