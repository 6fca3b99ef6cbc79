/*
 * Verifies the withdrawal password by sending its MD5 with settle_card_modify_req, then acts on
 * the "type" extra. Type 1 opens the settlement-card change screen with the returned serialno and
 * verifytoken. Type 2 changes the settlement type according to the "opt" extra. For opt 2 (with
 * rns_flag 1), opt 3 and opt 1, it posts settle_type_modify with to_type 3, 1 and 0 respectively.
 * When opt is 2 and rns_flag is not 1, it goes to the ID-card upload screen instead, which
 * performs its own confirm request.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.FormValidator;
import com.torritor.moneylocker.util.Md5Util;

import org.json.JSONObject;

public class ValidateWithdrawPwdActivity extends BaseActivity {

    private EditText pwdEditText;
    private Button nextButton;
    /**
     * Read from the "type" extra and defaulting to 0, which means a successful password check does
     * nothing further.
     */
    private int settleType;
    private void modifySettlementType() {
        // The default of -1 matches no branch, so with no "opt" extra nothing is sent and the
        // activity stays open.
        final int opt = getIntent().getIntExtra("opt",-1);
        if (opt == 2){
            // Accounts with rns_flag 1 switch directly. Others must first upload an ID-card photo.
            if (1 == AppConfig.currentAccount.getRns_flag())
            {
                // On success, needRefresh forces merchant info to reload before the completion
                // screen shows, and "opt" is passed on so it can tell which change was made.
                HttpManager.postJson(ValidateWithdrawPwdActivity.this).setTo("qg_user").setAction("settle_type_modify").putData("mch_id", AppConfig.currentAccount.getMch_id()).putData("to_type", 3).build().execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        MerchantInfoLoader.needRefresh = true;
                        Intent intent = new Intent(ValidateWithdrawPwdActivity.this, ChangeSettlementTypeCompleteActivity.class);
                        intent.putExtra("opt", opt);
                        startActivity(intent);
                        finish();
                    }
                });
            }else {
                Intent intent = new Intent(ValidateWithdrawPwdActivity.this, UploadIdCardImageActivity.class);
                intent.putExtra("opt", opt);
                startActivity(intent);
                finish();
            }
        } else if (opt == 3){
            HttpManager.postJson(ValidateWithdrawPwdActivity.this).setTo("qg_user").setAction("settle_type_modify").putData("mch_id", AppConfig.currentAccount.getMch_id()).putData("to_type", 1).build().execute(new ResponseCallback() {
                @Override
                public void onSuccess(String msg, JSONObject data) {
                    MerchantInfoLoader.needRefresh = true;
                    Intent intent = new Intent(ValidateWithdrawPwdActivity.this, ChangeSettlementTypeCompleteActivity.class);
                    intent.putExtra("opt", opt);
                    startActivity(intent);
                    finish();
                }
            });
        } else if(opt == 1){
            HttpManager.postJson(ValidateWithdrawPwdActivity.this).setTo("qg_user").setAction("settle_type_modify").putData("mch_id", AppConfig.currentAccount.getMch_id()).putData("to_type", 0).build().execute(new ResponseCallback() {
                @Override
                public void onSuccess(String msg, JSONObject data) {
                    MerchantInfoLoader.needRefresh = true;
                    Intent intent = new Intent(ValidateWithdrawPwdActivity.this, ChangeSettlementTypeCompleteActivity.class);
                    intent.putExtra("opt", opt);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // Only the MD5 of the typed password is sent, and the request needs a session.
                HttpManager.postJson(this).setNeedsSession(true)
                        .setTo("qg_user")
                        .setAction("settle_card_modify_req")
                        .putData("mch_id", AppConfig.currentAccount.getMch_id())
                        .putData("pay_pass", Md5Util.md5(pwdEditText.getText().toString()))
                        .build()
                        .execute(new ResponseCallback() {
                            @Override
                            public void onSuccess(String msg, JSONObject data) {
                                switch (settleType) {
                                    case 1:
                                        Intent intent = new Intent();
                                        intent.setClass(ValidateWithdrawPwdActivity.this, SettlementCardChangeActivity.class);
                                        // optString gives an empty string if the server omits
                                        // either field, and both are passed on as-is.
                                        intent.putExtra("serialno", data.optString("serialno"));
                                        intent.putExtra("verifytoken", data.optString("verifytoken"));
                                        startActivity(intent);
                                        finish();
                                        break;
                                    case 2:
                                        // Reads "opt" from the same intent that supplied "type",
                                        // so both extras must be set by the caller.
                                        modifySettlementType();//修改结算类型
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validate_withdraw_pwd_layout);
        setTitleText("密码认证");
        settleType = getIntent().getIntExtra("type", 0);
        pwdEditText = (EditText) findViewById(R.id.pwd);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        FormValidator formValidator = new FormValidator();
        formValidator.bind(nextButton, pwdEditText);
    }
}
