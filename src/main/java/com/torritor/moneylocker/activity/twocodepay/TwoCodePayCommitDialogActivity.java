/*
 * Confirmation dialog shown after a payment QR code picture has been saved. It explains the next
 * step in WeChat or Alipay wording and button style, and sets an AppConfig flag for the business
 * being paid. Both buttons only close it.
 */
package com.torritor.moneylocker.activity.twocodepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;

public class TwoCodePayCommitDialogActivity extends Activity implements View.OnClickListener{
    private int business;

    /**
     * type 1 selects Alipay text and button style and 0 selects WeChat; business 1 or 2 decides
     * which AppConfig flag onCreate sets.
     */
    public static void start(Activity activity,int type,int business){
        Intent intent = new Intent();
        intent.putExtra("param_pay_type",type);
        intent.putExtra("param_business",business);
        intent.setClass(activity,TwoCodePayCommitDialogActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_commit:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvitity_member_apply_commit_dialog);
        Intent intent = getIntent();
        int type = intent.getIntExtra("param_pay_type",0);
        business = intent.getIntExtra("param_business",0);

        Button button = (Button)findViewById(R.id.btn_close);
        button.setOnClickListener(this);
        // button is reused, so the background chosen below is applied to the commit button, not
        // the close button.
        button = (Button)findViewById(R.id.btn_commit);
        button.setOnClickListener(this);

        TextView textView = (TextView)findViewById(R.id.tv_explain) ;
        // A type other than 0 or 1 leaves the layout's default text and button background in
        // place.
        if(type==1){
            textView.setText(getString(R.string.twocodepay_qrcode_alipay_save_success_message));
            button.setBackgroundResource(R.drawable.member_alipay_button_selector);
        }else if(type==0){
            textView.setText(getString(R.string.twocodepay_qrcode_weixin_save_success_message));
            button.setBackgroundResource(R.drawable.member_wxpay_button_selector);
        }

        // The flag is set as soon as the dialog opens, whichever button is pressed later.
        if (business == 1) {
            AppConfig.offlineMode = true;
        } else if (business == 2) {
            AppConfig.autoLogin = true;
        }
    }
}
