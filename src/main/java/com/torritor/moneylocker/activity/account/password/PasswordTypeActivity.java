/*
 * Entry screen that picks which password to manage. The login item opens PasswordOperateActivity
 * with pwd type 1 and the withdrawal item opens it with pwd type 2. The password screens branch on
 * these two values for titles, request fields and SMS types.
 */
package com.torritor.moneylocker.activity.account.password;

import android.os.Bundle;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

public class PasswordTypeActivity extends BaseActivity {
    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.password_login :
                PasswordOperateActivity.start(this, 1);
                break;

            case R.id.password_withdraw:
                PasswordOperateActivity.start(this, 2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_type);
        setTitleText(getString(R.string.title_activity_pass_type));

        View loginPasswordView = findViewById(R.id.password_login);
        loginPasswordView.setOnClickListener(this);

        View withdrawPasswordView = findViewById(R.id.password_withdraw);
        withdrawPasswordView.setOnClickListener(this);
    }
}
