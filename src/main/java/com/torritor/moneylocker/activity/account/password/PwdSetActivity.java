/*
 * Collects and submits a new login password (pass type 1) or withdrawal password (pass type 2) for
 * the set, reset, forgot and change operations chosen by the launching intent. onCreate reads both
 * type extras once and adapts labels, hints and the old-password row to them. The button runs
 * submit, which checks the input locally and then starts a chain of two requests.
 * prepareSetPassword stores a serial number and verify token in AppConfig, and only its success
 * callback calls submitPassword, which sends MD5 hashes of the passwords together with those
 * values. On success the flow goes to the login screen, straight to the finish target, or to
 * SetSuccessActivity.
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
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.LoginActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.Md5Util;
import com.torritor.moneylocker.util.PrefsStore;
import com.torritor.moneylocker.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class PwdSetActivity extends BaseActivity{
    /**
     * These are filled by submit at click time and read later by submitPassword inside the second
     * request's callback.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    /**
     * Read once in onCreate and used both to choose the screen text and as the pass_type value
     * sent in both requests.
     */
    private int passType;
    private int operateType;//op_type 3设置  op_type 4重置  op_type 5忘记密码  op_type 6修改
    /**
     * Assigned only when operateType is 6, so it stays null for the set, reset and forgot flows;
     * submit reads it only in that case.
     */
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    /**
     * Class passed through the "finishToActivity" extra; the flow continues there after success,
     * either directly or through SetSuccessActivity.
     */
    private Class finishTarget;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_set);
        Intent intent = getIntent();
        passType = intent.getIntExtra("param_type_pwd", 0);//define 1登录 2提现
        operateType = intent.getIntExtra("param_type_operate", 0);
        // Null when the launcher passed no class; SetSuccessActivity then falls back to
        // LoginActivity.
        finishTarget = (Class) intent.getSerializableExtra("finishToActivity");

        TextView newPwdTips = (TextView) findViewById(R.id.tv_new_password);
        EditText newPwdEdt = (EditText) findViewById(R.id.edt_new_password);
        TextView confirmPwdTips = (TextView) findViewById(R.id.tv_affirm_password);
        EditText confirmPwdEdt = (EditText) findViewById(R.id.edt_affirm_password);
        TextView tvPromt = (TextView) findViewById(R.id.tv_password_promt);
        Button btnNext = (Button) findViewById(R.id.btn_next);

        newPwdEdit = (EditText) findViewById(R.id.edt_new_password);
        confirmPwdEdit = (EditText) findViewById(R.id.edt_affirm_password);
        btnNext.setOnClickListener(this);

        // The title is built by appending, and none of the combined branches below match operation
        // 5, so the forgot flow shows only its own title text.
        StringBuilder titleBuilder = new StringBuilder();
        if (operateType == 5) { //忘记密码
            titleBuilder.append("忘记密码");
        }

        if(operateType == 3 && passType == 1){//login 设置
            titleBuilder.append("设置登录密码");
            newPwdTips.setText("登录密码");
            confirmPwdTips.setText("确认登录密码");
            btnNext.setText("确认");
        }

        if(operateType == 3 && passType == 2){//withDraw 设置
            titleBuilder.append("设置提现密码");
            findViewById(R.id.layout_promt).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_space).setVisibility(View.GONE);
            newPwdTips.setText("提现密码");
            newPwdEdt.setHint("6位数字");
            confirmPwdTips.setText("确认提现密码");
            confirmPwdEdt.setHint("6位数字");
            tvPromt.setVisibility(View.GONE);
            btnNext.setText("确认");
        }

        if(operateType == 4 && passType == 1){//login 重置
            titleBuilder.append("重置登录密码");
        }
        if(operateType == 4 && passType == 2){//withDraw 重置
            titleBuilder.append("重置提现密码");
            newPwdTips.setText("新提现密码");
            newPwdEdt.setHint("请输入新提现密码");
            tvPromt.setText("密码由6位数字组成");
        }
        if(operateType == 6 && passType == 1){//login 修改
            titleBuilder.append("修改登录密码");
            newPwdTips.setText("新登录密码");
            newPwdEdt.setHint("请输入新登录密码");
            // The change flow is the only one that reveals the old-password row and binds
            // oldPwdEdit, which submit later requires to be non-empty.
            findViewById(R.id.layout_password_old).setVisibility(View.VISIBLE);
            oldPwdEdit = (EditText) findViewById(R.id.edt_password_old);
            TextView tvOldPwd = (TextView) findViewById(R.id.tv_promt_old_pwd);
            tvOldPwd.setText("原登录密码");
        }
        if(operateType == 6 && passType == 2){//withDraw 修改
            titleBuilder.append("修改提现密码");
            newPwdTips.setText("新提现密码");
            newPwdEdt.setHint("请输入新提现密码");
            tvPromt.setText("密码由6位数字组成");
            findViewById(R.id.layout_password_old).setVisibility(View.VISIBLE);
            oldPwdEdit = (EditText) findViewById(R.id.edt_password_old);
            TextView tvOldPwd = (TextView) findViewById(R.id.tv_promt_old_pwd);
            tvOldPwd.setText("原提现密码");
        }
        setTitleText(titleBuilder.toString());

    }

    @Override
    protected void onViewClick(View v) {
        // Only the next button gets a listener in onCreate, so any other id falls through
        // unhandled.
        switch (v.getId()){
            case R.id.btn_next:
                submit();
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast: old password (change only),
     * new password, confirmation, equality, then length. Only when all pass does the network chain
     * start. Values are trimmed first, so leading or trailing spaces never count toward the
     * length; for example a login password entered as " abc12345 " is checked as eight characters
     * and passes.
     */
    private void submit() {
        if(operateType == 6){//修改时验证原密码
            oldPassword = oldPwdEdit.getText().toString().trim();
            if(TextUtils.isEmpty(oldPassword)){
                ToastUtil.showToast(this,"请输入原密码！");
                return;
            }
        }

        newPassword = newPwdEdit.getText().toString().trim();
        if(TextUtils.isEmpty(newPassword)){
            ToastUtil.showToast(this,"请输入新密码！");
            return;
        }

        confirmPassword = confirmPwdEdit.getText().toString().trim();
        if(TextUtils.isEmpty(confirmPassword)){
            ToastUtil.showToast(this,"再次输入密码！");
            return;
        }

        if(!newPassword.equals(confirmPassword)){
            ToastUtil.showToast(this,"请确认两次输入的密码一致！");
            return;
        }

        // Withdrawal passwords must be exactly six digits; every other pass type falls to the 8 to
        // 20 character rule.
        if(passType == 2){
            if(!isShortPassword(newPassword) || !isShortPassword(confirmPassword)){
                ToastUtil.showToast(this,"密码长度有误！");
                return;
            }
        }else{
            if(!isValidLength(newPassword) || !isValidLength(confirmPassword)){
                ToastUtil.showToast(this,"密码长度有误！");
                return;
            }
        }
        prepareSetPassword();
    }

    /**
     * 有参数启动
     * @param from
     */
    public static void start(Activity from, int type_pwd, int op_type, Class finshToActivity){
        // Delegates with a fresh Intent, so only the three given values are carried as extras.
        start(from, type_pwd, op_type, finshToActivity, new Intent());
    }

    /**
     * 有参数启动，intent 里已有的参数经设置成功页交给 finshToActivity
     */
    public static void start(Activity from, int type_pwd, int op_type, Class finshToActivity, Intent intent){
        // The caller's intent is filled in and reused as is; SetSuccessActivity.startWithResult
        // later copies this activity's intent, which is how any extras already in it reach the
        // finish target.
        intent.putExtra("param_type_pwd",type_pwd);
        intent.putExtra("param_type_operate",op_type);
        intent.putExtra("finishToActivity",finshToActivity);
        intent.setClass(from, PwdSetActivity.class);
        from.startActivity(intent);
    }


    /**
     * 正常流程，有flag返回断点
     * @param from
     * @param type_pwd
     * @param op_type
     * @param finshToActivity
     * @param flag
     */
    public static void startWithFlag(Activity from, int type_pwd, int op_type, Class finshToActivity, String flag){
        // Same as start but adds "flag"; only the value "1" makes submitPassword open finishTarget
        // directly and skip the success page.
        Intent intent = new Intent();
        intent.putExtra("param_type_pwd",type_pwd);
        intent.putExtra("param_type_operate",op_type);
        intent.putExtra("finishToActivity",finshToActivity);
        intent.putExtra("flag",flag);//返回断点的标记
        intent.setClass(from, PwdSetActivity.class);
        from.startActivity(intent);
    }


    private boolean isShortPassword(String password){
        // matches must cover the whole string, so "123456" passes while "1234567" and "12a456"
        // fail; without extra flags Java's \d accepts only 0 to 9.
        return password.matches("\\d{6}");
    }

    /**
     * First step: asks the server for a serial number and verify token for this merchant and pass
     * type. submitPassword runs only from this request's success callback, so the token it sends
     * is the one just stored.
     */
    private void prepareSetPassword(){
        // submit  共2个参数 mch_id pass_type
        HashMap<String,Object> map = new HashMap<>();
        map.put("mch_id", AppConfig.currentAccount.getMch_id());
        if(passType == 1){
            map.put("pass_type",1);
        }else if(passType == 2){
            map.put("pass_type",2);
        }

        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("prepare_set_pass")
                .setData(map)
                .showLoading(true)
                .build()
                .execute(new ResponseCallback() {

            @Override
            public void onSuccess(String strData, JSONObject jsonData) {
                LogUtil.debug("strData:" + strData);
                LogUtil.debug("jsonData:" + jsonData.toString());
                // Kept in shared AppConfig statics rather than in this activity; optString returns
                // a default instead of throwing when a key is missing.
                AppConfig.verifyToken = jsonData.optString("verifytoken");
                AppConfig.serialNo = jsonData.optString("serialno");
                submitPassword();
            }
        });
    }

    /**
     * Second step. Passwords leave the device only as MD5 hashes, and the request reuses the
     * serial number and token stored by prepareSetPassword, so it must not run before that request
     * succeeds.
     */
    private void submitPassword(){
        // submit 参数 mch_id set_type pass_type serialno verifytoken pass pass_confirm，修改时另有 old_pass
        HashMap<String,Object> map = new HashMap<>();
        map.put("mch_id", AppConfig.currentAccount.getMch_id());
        if(operateType == 3){//设置：定义 1
            map.put("set_type",1);
        }else if(operateType == 6){//修改：定义 2
            map.put("old_pass", Md5Util.md5(oldPassword));
            map.put("set_type",2);
        }else if(operateType == 4 || operateType == 5){//重置和忘记密码：定义 3
            map.put("set_type",3);
        }

        if(passType == 1){
            map.put("pass_type",1);
        }else if(passType == 2){
            map.put("pass_type",2);
        }
        map.put("serialno", AppConfig.serialNo);
        map.put("verifytoken", AppConfig.verifyToken);
        map.put("pass",Md5Util.md5(newPassword));
        map.put("pass_confirm",Md5Util.md5( confirmPassword));

        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("set_pass")
                .setData(map)
                .showLoading(true)
                .build()
                .execute(new ResponseCallback() {

            @Override
            public void onSuccess(String strData, JSONObject jsonData) {
                // Set before branching, so every successful outcome, including the forgot flow,
                // marks merchant info for refresh.
                MerchantInfoLoader.needRefresh = true;
                if (operateType == 5) {//忘记密码
                    Intent intent = new Intent(PwdSetActivity.this, LoginActivity.class);
                    // CLEAR_TOP closes the activities above an existing LoginActivity in the task
                    // and returns to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("showPwdResetToast",true);
                    startActivity(intent);
                } else {// 设置密码和重置密码
                    // Only the set operation updates the local has-password flags, but the account
                    // is saved through PrefsStore for every outcome except forgot.
                    if (passType == 2 && operateType == 3) {//设置支付密码
                        AppConfig.currentAccount.setHasPayPass(1);
                    }
                    if (passType == 1 && operateType == 3) {//设置登陆密码
                        AppConfig.currentAccount.setHasLoginPass(1);
                    }
                    PrefsStore.saveCurrentAccount(PwdSetActivity.this);
                    // For example, startWithFlag(..., "1") leads here to a direct launch of
                    // finishTarget; any other flag value, or none, goes to the success page with
                    // the pass type and the target.
                    if ("1".equals(getIntent().getStringExtra("flag"))) {//有断点flag
                        startActivity(new Intent(PwdSetActivity.this, finishTarget));
                        finish();
                    } else {//无断点flag
                        SetSuccessActivity.startWithResult(PwdSetActivity.this, passType, finishTarget);//设置成功页面
                        finish();
                    }
                }
            }
        });

    }

    private boolean isValidLength(String password){
        // Both bounds are inclusive: 8 and 20 characters pass, while 7 and 21 fail. Length counts
        // UTF-16 chars after trimming.
        return 8 <= password.length() && 20 >= password.length();
    }
}
