/*
 * Shows the outcome of one real-name verification as an image and a message, chosen by an int
 * result code passed in through start(). Codes 0 to 3 each pick a pair; codes 2 and 3 share the
 * failure image but show different text. A missing extra reads as 0, and any other value leaves
 * the layout's own image and text. One button opens the main tab screen, and the other finishes
 * this screen to go back.
 */
package com.torritor.moneylocker.activity.safepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.main.MainTabActivity;
import com.torritor.moneylocker.base.BaseActivity;

/**
 * 认证结果
 */
public class VerifyResultActivity extends BaseActivity {
    /**
     * The extra key written here must match the one onCreate reads.
     */
    public static void start(Activity activity, int result) {
        Intent intent = new Intent();
        intent.setClass(activity, VerifyResultActivity.class);
        intent.putExtra("PARAM_VERIFY_RESULT", result);
        activity.startActivity(intent);
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_safepay_gohome:
                // This screen is not finished here; only the use-again button finishes it.
                startActivity(new Intent(this, MainTabActivity.class));
                break;
            case R.id.btn_safepay_use_again:    // 再次使用
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safepay_verify_result);
        setTitleText(getString(R.string.title_activity_safepay_verify_result));

        //实例化布局
        ImageView resultLogo = findViewById(R.id.iv_safepay_result_logo);
        TextView resultText = findViewById(R.id.tv_safepay_result_text);
        findViewById(R.id.btn_safepay_gohome).setOnClickListener(this);
        findViewById(R.id.btn_safepay_use_again).setOnClickListener(this);

        //设置结果图片和显示文字
        int result = getIntent().getIntExtra("PARAM_VERIFY_RESULT", 0);
        if (result == 0) {
            resultLogo.setImageResource(R.mipmap.safepay_verify_result_correct);
            resultText.setText(getString(R.string.safepay_verify_result_correct));
        } else if (result == 1) {
            resultLogo.setImageResource(R.mipmap.safepay_verify_result_incorrect);
            resultText.setText(getString(R.string.safepay_verify_result_incorrect));
        } else if (result == 2) {
            resultLogo.setImageResource(R.mipmap.safepay_verify_result_failure);
            resultText.setText(getString(R.string.safepay_verify_result_failure));
        } else if (result == 3) {
            resultLogo.setImageResource(R.mipmap.safepay_verify_result_failure);
            resultText.setText(getString(R.string.safepay_verify_request_fail));
        }
    }
}
