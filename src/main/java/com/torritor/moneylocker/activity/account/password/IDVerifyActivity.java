/*
 * Identity check step of a password reset. The user enters a name, ID number and bank card number,
 * checked in that order so the first empty field gets a toast and focus. When all three are
 * present, submitVerify posts them to the find_pass_confirm action, together with the pwd type and
 * the serialno and verifytoken held in AppConfig. On success it stores the returned pair back in
 * AppConfig and opens PwdSetActivity with the same pwd and operate types and MainTabActivity as
 * its target. The two types arrive as intent extras written by start.
 */
package com.torritor.moneylocker.activity.account.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.torritor.moneylocker.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class IDVerifyActivity extends BaseActivity {
    private EditText nameEdit;
    private EditText idEdit;
    private EditText bankCardEdit;

    private int pwdType;
    private int operateType;

    /**
     * Both types are carried through to PwdSetActivity later; onCreate reads them with a default
     * of 0 if they are absent.
     */
    public static void start(Activity parentActivity, int pwdType, int operateType) {
        Intent intent = new Intent();
        intent.putExtra("param_type_pwd", pwdType);
        intent.putExtra("param_type_operate", operateType);
        intent.setClass(parentActivity, IDVerifyActivity.class);
        parentActivity.startActivity(intent);
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next :
                // Input is trimmed, so whitespace-only text counts as empty and stops the chain at
                // that field.
                String username = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtil.showToast(IDVerifyActivity.this, "请输入注册姓名");
                    nameEdit.requestFocus();
                } else {
                    String userID = idEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(userID)) {
                        ToastUtil.showToast(IDVerifyActivity.this, "请输入注册身份证号");
                        idEdit.requestFocus();
                    } else {
                        String userBankCard = bankCardEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(userBankCard)) {
                            ToastUtil.showToast(IDVerifyActivity.this, "请输入注册银行卡号");
                            bankCardEdit.requestFocus();
                        } else {
                            // Only non-empty values reach the server; no format check is made on
                            // the ID or card number here.
                            submitVerify(username, userID, userBankCard);
                        }
                    }
                }
                break;
        }
    }

    public void submitVerify(String username, String userID, String userBankCard) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("pass_type", pwdType);
        // AppConfig.serialNo and AppConfig.verifyToken carry the serialno and verifytoken between
        // screens. Both are overwritten on success below.
        params.put("serialno", AppConfig.serialNo);
        params.put("verifytoken", AppConfig.verifyToken);
        params.put("name", username);
        params.put("creid", userID);
        params.put("cardid", userBankCard);

        HttpManager.postJson(IDVerifyActivity.this)
                .setTo("qg_user")
                .setAction("find_pass_confirm")
                .setHeaders(null)
                .setData(params)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onFailure(int code, String message, JSONObject error) {
                        // A failure adds nothing beyond the base callback, and the screen stays
                        // open for another try.
                        super.onFailure(code, message, error);
                    }

                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        // The new pair replaces the old one before PwdSetActivity opens, so the
                        // next screen works with the values from this reply.
                        AppConfig.serialNo = data.optString("serialno");
                        AppConfig.verifyToken = data.optString("verifytoken");
                        PwdSetActivity.start(IDVerifyActivity.this, pwdType, operateType, MainTabActivity.class);
                    }
                });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_idverify);

        Intent intent = getIntent();
        pwdType = intent.getIntExtra("param_type_pwd", 0);
        operateType = intent.getIntExtra("param_type_operate", 0);
        String title = "";

        // Operate type 5 decides the title ahead of the pwd type. Any other combination whose pwd
        // type is not 1 or 2 leaves the title empty; for example pwd 2 with operate 4 takes the
        // third branch.
        if (operateType == 5) {
            title = "忘记密码";
        }
        else if (pwdType == 1) {
            title = "登录密码重置";
        }
        else if (pwdType == 2) {
            title = "提现密码重置";
        }

        setTitleText(title);

        nameEdit = (EditText)findViewById(R.id.edt_username);
        idEdit = (EditText)findViewById(R.id.edt_userid);
        bankCardEdit = (EditText)findViewById(R.id.edt_userbankcard);

        Button nextBtn = (Button)findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(this);
    }
}
