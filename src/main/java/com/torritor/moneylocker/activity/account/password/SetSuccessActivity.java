/*
 * Shows a completion message after a password is set, qualifications are submitted or an account
 * is activated, then forwards the user onward. The message comes first from the "param_type_pwd"
 * extra, and from the string "type" extra only when that is not 1 or 2. The button passes all
 * received extras to the "finishToActivity" class, or opens LoginActivity when no class was given.
 */
package com.torritor.moneylocker.activity.account.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.LoginActivity;
import com.torritor.moneylocker.base.BaseActivity;

public class SetSuccessActivity extends BaseActivity {
    private int resultType;
    private String type;
    private Class finishTarget;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_success);
        // Pass type wins: startWithResult copies the caller's extras, so a "type" extra among them
        // is ignored whenever param_type_pwd is 1 or 2.
        resultType = getIntent().getIntExtra("param_type_pwd", 0);
        type =getIntent().getStringExtra("type");
        finishTarget = (Class) getIntent().getSerializableExtra("finishToActivity");
        TextView tvSetSuccess = (TextView) findViewById(R.id.tv_set_success);
        // When no case matches, the title stays an empty string and the layout's default message
        // and button text remain.
        String title = "";
        if(resultType == 1){
            tvSetSuccess.setText("登录密码设置成功！");
            title = "登录密码设置";
        }
        else if(resultType == 2){
            tvSetSuccess.setText("提现密码设置成功！");
            title = "提现密码设置";
        }
        else if("1".equals(type)){
            tvSetSuccess.setText("您的资质已提交，我们将尽快审核！");
            title = "资质上传";
        }
        else if("2".equals(type)){
            tvSetSuccess.setText("您的账户已成功激活！");
            Button button = (Button) findViewById(R.id.next);
            button.setText("下一步");
            title = "账户激活";
        }
        else if("3".equals(type)){
            title = "账户激活";
            tvSetSuccess.setText("您的企业信息已提交完毕，请上传相关证件提供审核！");
            Button button = (Button) findViewById(R.id.next);
            button.setText("上传证件照");
        }
        setTitleText(title);
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()){
            case R.id.next:
                Intent intent = new Intent();
                // All received extras are forwarded, so values put in by the first caller of
                // PwdSetActivity.start survive the whole chain. For type "3" the copied string
                // "type" is then replaced by the integer 2.
                if(finishTarget!=null){
                    intent.setClass(this, finishTarget);
                    intent.putExtras(getIntent());
                    if("3".equals(type))
                    {
                        intent.putExtra("type", 2);
                    }
                }else{
                    intent.setClass(this, LoginActivity.class);
                }
                // CLEAR_TOP closes activities above an existing instance of the target in the
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    public static void startWithResult(Activity from, int type_pwd, Class finishTarget){
        Intent intent = new Intent();
        // All extras of the calling activity are copied before param_type_pwd and finishToActivity
        // are overwritten, so PwdSetActivity's "flag" and the first caller's extras come along.
        intent.putExtras(from.getIntent());
        intent.putExtra("param_type_pwd",type_pwd);
        intent.setClass(from, SetSuccessActivity.class);
        intent.putExtra("finishToActivity",finishTarget);
        from.startActivity(intent);
    }
    public static void startWithType(Activity from, String type, Class finishTarget){
        // Sets no pass type, so onCreate skips the password cases and picks its text from "type".
        Intent intent = new Intent();
        intent.setClass(from, SetSuccessActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("finishToActivity",finishTarget);
        from.startActivity(intent);
    }
}
