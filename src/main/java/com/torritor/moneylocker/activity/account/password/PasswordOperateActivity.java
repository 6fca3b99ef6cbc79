/*
 * Menu for one password type, given as an intent extra. Modify opens PasswordActivity with operate
 * type 6 and reset opens it with operate type 4, both keeping the same pwd type. For pwd type 1 a
 * gesture entry is also shown and wired to GestureManagerActivity. For other types the gesture
 * entry keeps its layout visibility and gets no listener.
 */
package com.torritor.moneylocker.activity.account.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.gesture.GestureManagerActivity;
import com.torritor.moneylocker.base.BaseActivity;

public class PasswordOperateActivity extends BaseActivity {
    private int pwdType;

    public static void start(Activity parentActivity, int pwdType) {
        Intent intent = new Intent();
        intent.putExtra("param_type_pwd", pwdType);
        intent.setClass(parentActivity, PasswordOperateActivity.class);
        parentActivity.startActivity(intent);
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.password_modify :
                PasswordActivity.start(this, pwdType, 6);
                break;

            case R.id.password_reset:
                PasswordActivity.start(this, pwdType, 4);
                break;

            case R.id.gesture :
                GestureManagerActivity.start(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_operate);

        // A missing extra gives 0, which sets no title and shows no gesture entry but still wires
        // modify and reset.
        pwdType = getIntent().getIntExtra("param_type_pwd", 0);
        if (pwdType == 1) {
            setTitleText("登录密码");

            View gestureView = findViewById(R.id.gesture);
            gestureView.setVisibility(View.VISIBLE);
            // The listener is attached only here, so the gesture case in onViewClick can fire only
            // for pwd type 1.
            gestureView.setOnClickListener(this);
        }

        if (pwdType == 2) {
            setTitleText("提现密码");
        }

        View modifyView = findViewById(R.id.password_modify);
        modifyView.setOnClickListener(this);

        View resetView = findViewById(R.id.password_reset);
        resetView.setOnClickListener(this);
    }
}
