/*
 * Confirms the account's login password before a gesture reset. The typed text is MD5-hashed and
 * sent with the current account's mobile through LoginController.loginWithCallback. Only success
 * is handled: it returns RESULT_OK, so GestureManagerActivity (request 130) opens the gesture
 * editor. Empty input shows a toast and sends nothing.
 */
package com.torritor.moneylocker.activity.gesture;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.LoginController;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.Md5Util;
import com.torritor.moneylocker.util.ToastUtil;

import org.json.JSONObject;

public class VerifyLoginPwdActivity extends BaseActivity {

    private EditText pwdInput;

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                String pwd = pwdInput.getText().toString();
                if (!TextUtils.isEmpty(pwd)) {

                    LoginController controller = new LoginController(this);
                    // The outcome is handled in loginCallback, which reacts only to success.
                    controller.loginWithCallback(AppConfig.currentAccount.getMobile(), Md5Util.md5(pwd), loginCallback);

                } else {
                    ToastUtil.showToast(VerifyLoginPwdActivity.this, getString(R.string.gesture_input_loginPwd));
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_login_pwd);
        setTitleText("手势密码重置");
        pwdInput = (EditText) findViewById(R.id.edt_pwd);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    private ResponseCallback loginCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String result, JSONObject obj) {
            // No intent is attached; the caller checks only the result code.
            setResult(RESULT_OK);
            ToastUtil.showToast(VerifyLoginPwdActivity.this, "登录密码验证成功");
            finish();
        }
    };
}
