/*
 * Shows a spinning loading image while it asks the server whether a payment has gone through, then
 * reports the answer. The caller passes a business code (1 for the membership upgrade query, 2 for
 * the real-name service query) and an optional price scheme as intent extras. onCreate reads them,
 * starts the spin and fires at most one query, whose answer arrives in memberCallback or
 * safePayCallback. Both callbacks close the screen on failure. On success they either swap in a
 * success image or, for price scheme 0 of business 2, hand over to the result screen and close the
 * pay screen as well.
 */
package com.torritor.moneylocker.activity.twocodepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.member.VipUpgradeRequest;
import com.torritor.moneylocker.activity.safepay.OpenResultActivity;
import com.torritor.moneylocker.activity.safepay.PayActivity;
import com.torritor.moneylocker.activity.safepay.RealnameApi;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.ToastUtil;

import org.json.JSONObject;

public class PayRequestActivity extends Activity{
    /**
     * Zero when the caller used start(), which sets no price scheme extra; safePayCallback
     * branches on zero versus any other value.
     */
    private int priceScheme;
    private int payBusiness;
    private ImageView loadingImage;
    private TextView statusText;

    /**
     * Launches without a price scheme, so onCreate reads the default 0 for it.
     */
    public static void start(Activity activity,int business){
        Intent intent = new Intent();
        intent.setClass(activity, PayRequestActivity.class);
        intent.putExtra("param_business",business);
        activity.startActivity(intent);
    }

    /**
     * Any non-zero priceScheme makes safePayCallback show the result on this screen instead of
     * moving on to OpenResultActivity.
     */
    public static void startWithPriceScheme(Activity activity,int business,int priceScheme){
        Intent intent = new Intent();
        intent.setClass(activity, PayRequestActivity.class);
        intent.putExtra("param_business",business);
        intent.putExtra("param_price_scheme",priceScheme);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_apply_request);
        priceScheme = getIntent().getIntExtra("param_price_scheme",0);
        payBusiness = getIntent().getIntExtra("param_business",0);

        statusText = (TextView)findViewById(R.id.tv_query_status);
        Animation rotation = AnimationUtils.loadAnimation(this,R.anim.loading);
        loadingImage = (ImageView)findViewById(R.id.img_loading);
        loadingImage.startAnimation(rotation);

        // Business codes other than 1 and 2 start no query, so the spinner keeps running until the
        // user leaves.
        if(payBusiness==1){
            VipUpgradeRequest.queryUpgrade(this,memberCallback);
        }
        else if(payBusiness==2){
            RealnameApi.queryRealnameService(this,safePayCallback);
        }

    }
    private ResponseCallback memberCallback = new ResponseCallback(){
        public void onFailure(int code, String msg, JSONObject data){
            super.onFailure(code,msg,data);
            finish();
        }
        @Override
        public void onSuccess(String msg, JSONObject data) {
            loadingImage.clearAnimation();
            loadingImage.setImageResource(R.mipmap.member_apply_success);
            statusText.setText("开通成功");
            statusText.setTextColor(getResources().getColor(R.color.green));
            // A separate thread waits 1.5 s so the success image and text stay visible before the
            // screen closes.
            new Thread(){
                public void run()
                {
                    try {
                        sleep(1500);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    };

    private ResponseCallback safePayCallback = new ResponseCallback(){
        public void onFailure(int code, String msg, JSONObject data){
            super.onFailure(code,msg,data);
            finish();
        }
        @Override
        public void onSuccess(String msg, JSONObject data) {
            if(priceScheme==0) {
                // total arrives as a string and is parsed; any value above zero counts as paid, so
                // "1" takes this branch and "0" the else branch.
                if (Integer.valueOf(data.optString("total")) > 0){
                    AppConfig.currentAccount.setRns_flag(1);
                    OpenResultActivity.start(PayRequestActivity.this, Integer.valueOf(data.optString("left")));
                    // PayActivity keeps a static reference to its open instance; closing it here
                    // keeps the user from returning to the pay screen after the result screen.
                    if (PayActivity.instance != null) {
                        PayActivity.instance.finish();
                    }
                    finish();
                }else{
                    finish();
                    ToastUtil.showToast(PayRequestActivity.this, "还没有完成付款！");
                }
            }else {
                // Here the paid count must exceed AppConfig.retryCount rather than zero: with
                // retryCount 2, a total of 3 shows success and 2 shows the not-yet-paid message.
                // This branch leaves the screen open in both cases.
                if (Integer.valueOf(data.optString("total"))>AppConfig.retryCount) {
                    loadingImage.clearAnimation();
                    loadingImage.setImageResource(R.mipmap.member_apply_success);
                    statusText.setText("支付安全购买成功");
                    statusText.setTextColor(getResources().getColor(R.color.green));
                }else{
                    loadingImage.clearAnimation();
                    loadingImage.setImageResource(R.mipmap.member_apply_failure);
                    statusText.setText("您尚未扫码支付或者系统延迟，若已经支付请稍后点击查询！\n");
                }
            }
        }
    };
}
