/*
 * Shows the fee rates for one member level in three rows, each with a logo, a label, a T1 rate and
 * a D0 rate. The intent extra "type" sets the title and the mch_level sent to query_mch_fee: 1
 * gives 0, 2 gives 1 and 3 gives 10. Any other value sets no title and sends "-1". The response's
 * fee_info array is parsed into SettlementRate items, and each item's fee_type code routes it to
 * one rate field.
 */
package com.torritor.moneylocker.activity.merchant;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;

import org.json.JSONObject;

/**
 * 结算费率说明
 */
public class SettlementDescription2Activity extends BaseActivity {

    private TextView tfbText;
    private TextView wxText;
    private TextView zfbText;
    private TextView tfbT1Rate; // 天付宝 T1 费率
    private TextView tfbD0Rate; // 天付宝 D0 费率
    private TextView wxT1Rate; // 微信 T1 费率
    private TextView wxD0Rate; // 微信 D0 费率
    private TextView zfbT1Rate; // 支付宝 T1 费率
    private TextView zfbD0Rate; // 支付宝 D0 费率
    private ImageView tfbLogo;
    private ImageView wxLogo;
    private ImageView zfbLogo;
    /**
     * Holds the "type" extra, or -1 when the intent has none.
     */
    private int type = -1;

    @Override
    protected void onViewClick(View v) {
        
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settlement_description2_layout);
        // The three rows reuse the same child ids, so each lookup starts from its row container
        // (rate_tfb, rate_wx or rate_zfb) to reach the right child.
        tfbLogo = (ImageView) findViewById(R.id.rate_tfb).findViewById(R.id.rate_logo); // 天付宝logo
        tfbText = (TextView) findViewById(R.id.rate_tfb).findViewById(R.id.rate_text); // 天付宝文字
        tfbT1Rate = (TextView) findViewById(R.id.rate_tfb).findViewById(R.id.rate_t1); // 天付宝 T1 费率
        tfbD0Rate = (TextView) findViewById(R.id.rate_tfb).findViewById(R.id.rate_d0); // 天付宝 D0 费率

        wxLogo = (ImageView) findViewById(R.id.rate_wx).findViewById(R.id.rate_logo); // 微信logo
        wxText = (TextView) findViewById(R.id.rate_wx).findViewById(R.id.rate_text); // 微信文字
        wxT1Rate = (TextView) findViewById(R.id.rate_wx).findViewById(R.id.rate_t1); // 微信 T1 费率
        wxD0Rate = (TextView) findViewById(R.id.rate_wx).findViewById(R.id.rate_d0); // 微信 D0 费率

        zfbLogo = (ImageView) findViewById(R.id.rate_zfb).findViewById(R.id.rate_logo); // 支付宝logo
        zfbText = (TextView) findViewById(R.id.rate_zfb).findViewById(R.id.rate_text); // 支付宝文字
        zfbT1Rate = (TextView) findViewById(R.id.rate_zfb).findViewById(R.id.rate_t1); // 支付宝 T1 费率
        zfbD0Rate = (TextView) findViewById(R.id.rate_zfb).findViewById(R.id.rate_d0); // 支付宝 D0 费率

        tfbLogo.setImageResource(R.mipmap.logo_tfb);
        tfbText.setText("天付宝");
        wxLogo.setImageResource(R.mipmap.logo_wx);
        wxText.setText("微信支付");
        zfbLogo.setImageResource(R.mipmap.logo_zfb);
        zfbText.setText("支付宝");

        type = getIntent().getIntExtra("type", -1);
        int level = -1;
        switch (type) {
            case 1:
                setTitleText("普通会员费率");
                level = 0;
                break;
            case 2:
                setTitleText("VIP会员费率");
                level = 1;
                break;
            case 3:
                setTitleText("超级合伙人费率");
                level = 10;
                break;
        }
        HttpManager.postJson(this)
                .setTo("qg_user").setAction("query_mch_fee")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("mch_level", "" + level)
                .showLoading(true)
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String message, JSONObject response) {
                String feeInfo = response.optString("fee_info");

                // If fee_info cannot be parsed, or any exception is thrown while walking the
                // rates, control lands in this catch and the rate fields not yet reached stay
                // unset.
                try {
                    SettlementRate[] rates = AppConfig.objectMapper.readValue(feeInfo, SettlementRate[].class);
                    for (SettlementRate rate : rates) {
                        String rateTxt = null;
                        try {
                            // fee_rate is read as an integer in hundredths of a percent: "38"
                            // gives 0.38% and "60" gives 0.6%. A value that is not an integer
                            // leaves rateTxt null, and that null is still handed to the matching
                            // field.
                            rateTxt = (Integer.parseInt(rate.getFee_rate()) / 100.0) + "%";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Codes 0 to 5 map in order to wx T1, zfb T1, wx D0, zfb D0, tfb T1 and
                        // tfb D0; any other code is skipped.
                        switch (rate.getFee_type()) {
                            case "0":
                                wxT1Rate.setText(rateTxt);
                                break;
                            case "1":
                                zfbT1Rate.setText(rateTxt);
                                break;
                            case "2":
                                wxD0Rate.setText(rateTxt);
                                break;
                            case "3":
                                zfbD0Rate.setText(rateTxt);
                                break;
                            case "4":
                                tfbT1Rate.setText(rateTxt);
                                break;
                            case "5":
                                tfbD0Rate.setText(rateTxt);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
