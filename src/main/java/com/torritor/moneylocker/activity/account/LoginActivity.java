/*
 * Signs the user in either with mobile plus password or with mobile plus an SMS code, passing both
 * to LoginController.login with a mode flag. The password path uses flag 1 and the SMS path uses
 * flag 2. The mobile field is prefilled from AppConfig.currentAccount, and it is checked before
 * every button except the forgot link. Requesting a code stores the server's serialno in
 * AppConfig.serialNo, so the code request has to happen before the SMS login. An intent extra
 * showPwdResetToast shows the login_pwd_reset toast on arrival.
 */
package com.torritor.moneylocker.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.password.PasswordActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.Md5Util;
import com.torritor.moneylocker.util.ToastUtil;

import org.json.JSONObject;

/**
 * 登录界面：手机号加登录密码，或手机号加短信验证码。
 */
public class LoginActivity extends BaseActivity {
    private EditText mobileEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private LoginController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitleText(getString(R.string.login_title));
        // setTitleText made title_back clickable; hiding it leaves the title bar with no way to
        // close this screen.
        findViewById(R.id.title_back).setVisibility(View.GONE);
        mobileEdit = (EditText) findViewById(R.id.edt_mobile);
        passwordEdit = (EditText) findViewById(R.id.edt_password);
        codeEdit = (EditText) findViewById(R.id.edt_code);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_send_sms).setOnClickListener(this);
        findViewById(R.id.btn_login_sms).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        // A fresh Account has a null mobile, and setText(null) leaves the field empty.
        mobileEdit.setText(AppConfig.currentAccount.getMobile());
        controller = new LoginController(this);

        if (getIntent().getBooleanExtra("showPwdResetToast", false)) {
            ToastUtil.showToast(this, getString(R.string.login_pwd_reset));
        }
    }

    @Override
    protected void onViewClick(View v) {
        // This is tested before the mobile check, so the forgot link works even with an empty
        // mobile field.
        if (v.getId() == R.id.tv_forget) {
            PasswordActivity.start(this, 1, 5);
            return;
        }
        // The value is trimmed, so a mobile of only spaces counts as empty.
        String mobile = mobileEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtil.showToast(this, "手机号码不能为空！");
            return;
        }
        switch (v.getId()) {
            case R.id.btn_login:
                // The password is not trimmed, unlike mobile and code, so leading or trailing
                // spaces become part of the hashed password.
                String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.showToast(this, getString(R.string.gesture_input_loginPwd));
                } else {
                    // Only the MD5 of the password leaves the device.
                    controller.login(mobile, Md5Util.md5(password), 1);
                }
                break;
            case R.id.btn_send_sms:
                // On a failure reply, ResponseCallback's default toast shows the message and
                // AppConfig.serialNo keeps whatever it held before.
                HttpManager.postJson(this)
                        .setTo("qg_user")
                        .setAction("fetch_sms_verifycode")
                        .putData("mobile", mobile)
                        .putData("sms_type", 1)
                        .showLoading(true)
                        .build()
                        .execute(new ResponseCallback() {
                            @Override
                            public void onSuccess(String msg, JSONObject data) {
                                // login() sends this serialno back with the code.
                                AppConfig.serialNo = data.optString("serialno");
                                ToastUtil.showToast(LoginActivity.this, getString(R.string.login_code_sent));
                            }
                        });
                break;
            case R.id.btn_login_sms:
                // The code is trimmed, so pasted surrounding spaces do not reach the server.
                String code = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.showToast(this, "请输入短信验证码！");
                } else {
                    controller.login(mobile, code, 2);
                }
                break;
        }
    }
}
