/*
 * First step of changing or resetting a login or withdrawal password: an SMS code is requested for
 * a phone number, then submitted with the serialno that request returned. pwdType and operateType
 * from the intent choose the title, whether a phone field appears, the sms_type, and the pass_type
 * and set_type sent to find_pass_req. A background CountdownThread decrements the shared volatile
 * countdown once a second. It posts messages to a main-thread Handler that disables and relabels
 * the send button. After the reset request succeeds, the stored mch_id and verifytoken are updated
 * and the flow moves to IDVerifyActivity or PwdSetActivity depending on operateType.
 */
package com.torritor.moneylocker.activity.account.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.main.MainTabActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.PrefsStore;
import com.torritor.moneylocker.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class PasswordActivity extends BaseActivity {
    private int pwdType;
    private int operateType;

    private EditText phoneEdit;
    private String phone;

    private EditText smsEdit;
    private Button sendSmsButton;
    private String smsCode;

    /**
     * Length of the resend lock in seconds; each successful send resets countdown to this value.
     */
    private final int resendSeconds = 60;//second
    /**
     * Shared by the network callback, CountdownThread and the Handler; volatile so each reads the
     * latest value. Zero means no countdown is running.
     */
    private volatile int countdown;
    private Handler handler;

    public static void start(Activity parentActivity, int pwdType, int operateType) {
        Intent intent = new Intent();
        intent.putExtra("param_type_pwd", pwdType);
        intent.putExtra("param_type_operate", operateType);
        intent.setClass(parentActivity, PasswordActivity.class);
        parentActivity.startActivity(intent);
    }

    /**
     * Authenticate short message verification code
     */
    private void checkSmsCode() {
        // Kept in a field because requestPassReset reads smsCode rather than taking it as an
        // argument.
        smsCode = smsEdit.getText().toString().trim();

        if (TextUtils.isEmpty(smsCode)) {
            ToastUtil.showToast(PasswordActivity.this, "请输入短信验证码！");
        }
        else {
            // Sends whatever code was typed; no length check is made before the request.
            requestPassReset();
        }
    }

    /**
     * 1. Verify cell phone number before sending verification code for forgetting password
     * 2. Send Short Message Verification Code
     */
    private void sendSmsCode() {
        // phoneEdit is set only for operate type 5 with pwd type 1; otherwise phone stays null and
        // fetchSmsCode falls back to the account's mobile.
        if (phoneEdit != null) {
            phone = phoneEdit.getText().toString().trim();

            if (TextUtils.isEmpty(phone)) {
                ToastUtil.showToast(this, "手机号码不能为空！");
                return;
            }
        }

        fetchSmsCode();
    }

    public void fetchSmsCode() {
        HashMap<String, Object> params = new HashMap<>();

        // phone is null until sendSmsCode reads the phone field, which happens only when that
        // field exists.
        if (phone == null) {
            params.put("mobile", AppConfig.currentAccount.getMobile());
        }
        else {
            params.put("mobile", phone);
        }

        // Operate types 4 or 5 give sms_type 2 for pwd 1 and 3 for pwd 2; operate type 6 gives 4
        // for pwd 1 and 5 for pwd 2. For example, changing a withdrawal password (pwd 2, operate
        // 6) sends 5, and any other combination sends no sms_type.
        if ((operateType == 5 || operateType == 4) && pwdType == 1) {
            params.put("sms_type", 2);
        }

        if ((operateType == 5 || operateType == 4) && pwdType == 2) {
            params.put("sms_type", 3);
        }

        if (operateType == 6 && pwdType == 1) {
            params.put("sms_type", 4);
        }

        if (operateType == 6 && pwdType == 2) {
            params.put("sms_type", 5);
        }

        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("fetch_sms_verifycode")
                .setHeaders(null)
                .setData(params)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        // The countdown starts only after the server accepts the request, so a
                        // failed send leaves the button enabled. A running countdown is restarted
                        // from 60 rather than joined by a second thread.
                        boolean counting = countdown > 0;
                        countdown = resendSeconds;
                        if (!counting) {
                            new CountdownThread().start();
                        }
                        LogUtil.debug("strData:" + msg);
                        LogUtil.debug("jsonData:" + data.toString());
                        // requestPassReset sends this serialno later, so a code must be fetched
                        // successfully before Next is pressed.
                        AppConfig.serialNo = data.optString("serialno");
                    }
                });
    }

    private class CountdownThread extends Thread {
        @Override
        public void run() {
            // Each pass decrements first and then posts a tick, so starting from 60 the button
            // shows 59 down to 0, about a second apart. Setting countdown to 0 elsewhere ends the
            // loop after the current sleep.
            while (countdown > 0) {
                countdown--;
                handler.sendEmptyMessage(2);

                try {
                    // An interrupt only prints the trace; the loop keeps counting.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Sent once the loop exits, including after onDestroy sets countdown to 0.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_sms :
                sendSmsCode();
                // Focus moves to the SMS field even when the phone check fails and no request is
                // sent.
                smsEdit.requestFocus();
                break;

            case R.id.btn_next :
                checkSmsCode();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the countdown thread at its next tick.
        countdown = 0;
        super.onDestroy();
    }

    public void requestPassReset() {
        HashMap<String, Object> params = new HashMap<>();

        if (phone == null) {
            params.put("mobile", AppConfig.currentAccount.getMobile());
        }
        else {
            params.put("mobile", phone);
        }

        // Only pwd types 1 and 2 set pass_type. set_type is 2 for operate type 6 and 3 for types 4
        // and 5; otherwise it is omitted.
        if (pwdType == 1) {
            params.put("pass_type", 1);
        }
        else if (pwdType == 2) {
            params.put("pass_type", 2);
        }

        if (operateType == 6) {
            params.put("set_type", 2);
        }
        else if (operateType == 4 || operateType == 5) {
            params.put("set_type", 3);
        }

        // serialno from the last successful fetchSmsCode; if none succeeded on this screen, it is
        // whatever AppConfig held before.
        params.put("serialno", AppConfig.serialNo);
        params.put("verifycode", smsCode);

        HttpManager.postJson(PasswordActivity.this)
                .setTo("qg_user")
                .setAction("find_pass_req")
                .setHeaders(null)
                .setData(params)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        // The returned mch_id replaces the current account's and is persisted,
                        // since IDVerifyActivity later reads mch_id from AppConfig.currentAccount.
                        AppConfig.currentAccount.setMch_id(data.optString("mch_id"));
                        PrefsStore.saveCurrentAccount(PasswordActivity.this);
                        // verifytoken reaches IDVerifyActivity or PwdSetActivity through AppConfig
                        // rather than through the intent.
                        AppConfig.verifyToken = data.optString("verifytoken");

                        // Operate types 4 and 5 go through identity verification first; type 6
                        // goes straight to setting the new password.
                        if (operateType == 5 || operateType == 4) {
                            IDVerifyActivity.start(PasswordActivity.this, pwdType, operateType);
                        }
                        else if (operateType == 6) {
                            PwdSetActivity.start(PasswordActivity.this, pwdType, operateType, MainTabActivity.class);
                        }
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        Intent intent = getIntent();
        pwdType = intent.getIntExtra("param_type_pwd", 0);
        operateType = intent.getIntExtra("param_type_operate", 0);
        StringBuilder title = new StringBuilder();

        // Only this case shows and binds the phone field. The title is a prefix chosen by the pwd
        // or operate type plus a suffix chosen by the operate type; for example pwd 2 with operate
        // 4 appends the reset suffix to the withdrawal title.
        if (operateType == 5 && pwdType == 1) {//手机号码输入框
            title.append("忘记密码");
            findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
            phoneEdit = (EditText)findViewById(R.id.edt_phone);
        }
        else if (pwdType == 1) {
            title.append("登录密码");
        }
        else if (pwdType == 2) {
            title.append("提现密码");
        }

        if (operateType == 4) {
            title.append("重置");
        }
        else if (operateType == 6) {
            title.append("修改");
        }

        setTitleText(title.toString());

        smsEdit = (EditText)findViewById(R.id.edt_sms);
        sendSmsButton = (Button)findViewById(R.id.btn_send_sms);
        sendSmsButton.setOnClickListener(this);

        Button nextBtn = (Button)findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(this);

        // Created on the main thread, so messages from CountdownThread update the button there:
        // what 2 is a tick, what 1 ends the countdown.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1 :
                        sendSmsButton.setEnabled(true);
                        sendSmsButton.setText(getString(R.string.sms_resend));
                        break;

                    case 2 :
                        // The button is disabled on the first tick rather than at click time, so
                        // it stays pressable until the reply arrives and the first tick is posted.
                        if (sendSmsButton.isEnabled()) {
                            sendSmsButton.setEnabled(false);
                        }

                        sendSmsButton.setText(countdown + getString(R.string.sms_resend2));
                        break;
                }

                // Returning false lets the Handler's own handleMessage run as well; nothing
                // overrides it here.
                return false;
            }
        });
    }
}
