/*
 * Settings screen that shows the app version from AppConfig and handles three rows through
 * BaseActivity's onViewClick dispatch: change password, an in-app help page, and logout. Clicks
 * only reach onViewClick because onCreate registers this activity as the listener for each row's
 * view id.
 */
package com.torritor.moneylocker.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.password.PasswordTypeActivity;
import com.torritor.moneylocker.activity.merchant.H5Activity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.ActivityStack;
import com.torritor.moneylocker.util.AndroidUtil;

/**
 * 关于我们
 */

public class AboutActivity extends BaseActivity
{
    private TextView versionView;

    @Override
    protected void onViewClick(View v)
    {
        switch (v.getId())
        {
            case R.id.merchant_password_modify://密码修改
                startActivity(new Intent(this, PasswordTypeActivity.class));
                break;
            case R.id.help_center://帮助中心
                Intent intent = new Intent(this, H5Activity.class);
                intent.putExtra("title", "帮助中心");
                // The help URL is the configured base URL plus a fixed path. H5Activity receives
                // it under the "page" extra and the screen title under "title".
                intent.putExtra("page", AppConfig.baseUrl + "/help_qg.html");
                startActivity(intent);
                break;
            case R.id.btn_logout://退出登录
                // Activities tracked by ActivityStack are finished first, and logout then runs
                // with this activity as its context.
                ActivityStack.getInstance().finishAll();
                AndroidUtil.logout(this);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        setTitleText("设置");
        findViewById(R.id.help_center).setOnClickListener(this);
        versionView = (TextView) findViewById(R.id.versionName);
        versionView.setText(AppConfig.versionName);

        findViewById(R.id.merchant_password_modify).setOnClickListener(this);

        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.help_center).setOnClickListener(this);
    }
}
