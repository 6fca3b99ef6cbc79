/*
 * Lets the user set eight fee rates for a terminal merchant registration code and submit them to
 * get that code. Each rate pairs one of the four item prefixes (wx, zfb, tfb, qq) with a T+1 or D0
 * slot. onCreate binds the eight rate items and sends two independent requests:
 * default_term_fee_query fills each item's icon, label and starting rate, and settle_feeinfo sets
 * each item's minimum. Both responses key rates by the string codes "0" to "7", the same codes
 * submitRates sends back. The next button posts the entered rates, and on success the QR code
 * screen opens with the returned registration data and this screen finishes.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.FeeRateParser;
import com.torritor.moneylocker.activity.merchant.SettlementRate;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.view.RateSettingItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TerminalMerchantRateActivity extends BaseActivity {
    /**
     * Each item is bound in onCreate from the layout, so these fields stay null until
     * setContentView has run.
     */
    private RateSettingItemView wxT1Item, wxD0Item, zfbT1Item, zfbD0Item;
    private RateSettingItemView tfbT1Item, tfbD0Item, qqT1Item, qqD0Item;
    /**
     * Built in code rather than inflated, so it has no layout id and onViewClick matches it by
     * reference.
     */
    private TextView historyView;

    /**
     * Builds one SettlementRate per item and posts all eight together; nothing is sent unless
     * every field parses.
     */
    private void submitRates(){
        SettlementRate wxTOneRate, wxD0Rate, zfbTOneRate, zfbD0Rate;
        SettlementRate tfbTOneRate, tfbD0Rate, qqTOneRate, qqD0Rate;
        // Any blank or non-numeric field throws NumberFormatException, which aborts the whole
        // submission with a single toast and no request.
        try {
            // Items show a percentage, but the server takes integer hundredths of a percent,
            // rounded to the nearest, so "0.29" becomes 29.
            wxTOneRate = new SettlementRate("0", Math.round(Double.parseDouble(wxT1Item.getRate())*100) + "");
            // The codes do not follow item order: wx uses "0" and "2" while zfb uses "1" and "3",
            // matching the keys read back in onCreate.
            wxD0Rate = new SettlementRate("2", Math.round(Double.parseDouble(wxD0Item.getRate())*100)+"");
            zfbTOneRate = new SettlementRate("1", Math.round(Double.parseDouble(zfbT1Item.getRate())*100)+"");
            zfbD0Rate = new SettlementRate("3", Math.round(Double.parseDouble(zfbD0Item.getRate())*100) + "");
            tfbTOneRate = new SettlementRate("4", Math.round(Double.parseDouble(tfbT1Item.getRate())*100)+"");
            tfbD0Rate = new SettlementRate("5", Math.round(Double.parseDouble(tfbD0Item.getRate())*100)+"");
            qqTOneRate = new SettlementRate("6", Math.round(Double.parseDouble(qqT1Item.getRate())*100)+"");
            qqD0Rate = new SettlementRate("7", Math.round(Double.parseDouble(qqD0Item.getRate())*100)+"");
        }catch (NumberFormatException ex){
            ToastUtil.showToast(this, "费率设置错误");
            return;
        }

        // The list order sets the order of entries in fee_records, but each entry also carries its
        // own code.
        List<SettlementRate> feeRates = new ArrayList<>();
        feeRates.add(wxTOneRate);
        feeRates.add(wxD0Rate);
        feeRates.add(zfbTOneRate);
        feeRates.add(zfbD0Rate);
        feeRates.add(tfbTOneRate);
        feeRates.add(tfbD0Rate);
        feeRates.add(qqTOneRate);
        feeRates.add(qqD0Rate);

        // The account's mch_id goes with the rates so the server can tie the new code to the
        // current merchant.
        HttpManager.postJson(this).setTo("qg_user").setAction("terminal_reg_code_set")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("fee_records", feeRates)
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String message, JSONObject jsonObject) {
                // optString returns an empty string when a key is absent, so the next screen may
                // get "" rather than null.
                String regUrl = jsonObject.optString("reg_url");
                String termId = jsonObject.optString("term_id");
                Intent intent = new Intent(TerminalMerchantRateActivity.this, TerminalMerchantQrCodeActivity.class);
                intent.putExtra("reg_url", regUrl);
                intent.putExtra("term_id", termId);
                // The returned fee_records is passed on as a raw JSON string for the QR code
                // screen to parse itself.
                intent.putExtra("fee_records", jsonObject.optString("fee_records"));
                startActivity(intent);
                // Finishing removes this form from the back stack, so going back does not return
                // to a form that was already submitted.
                finish();
            }
        });
    }

    @Override
    protected void onViewClick(View view) {
        // historyView is tested before the switch because it has no id that a case could match.
        if(view.equals(historyView)){
            startActivity(new Intent(this, QrCodeHistoryActivity.class));
            return;
        }
        switch (view.getId()){
            case R.id.next:
                submitRates();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_merchant_register_qrcode_layout);
        setTitleText("终端商户注册码");
        // The history button is placed on the right of the title bar and spans its full height.
        RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.title_layout);
        historyView = new TextView(this);
        historyView.setGravity(Gravity.CENTER);
        historyView.setOnClickListener(this);
        historyView.setText("历史记录");
        // A color state list lets the text color change with the view's pressed state.
        historyView.setTextColor(getResources().getColorStateList(R.color.textview_status));
        historyView.setPadding(DisplayUtil.dpToPx(this, 16), 0, DisplayUtil.dpToPx(this, 16), 0);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        titleLayout.addView(historyView, params);
        wxT1Item = (RateSettingItemView)findViewById(R.id.wx_t1);
        wxD0Item = (RateSettingItemView)findViewById(R.id.wx_d0);
        zfbT1Item = (RateSettingItemView)findViewById(R.id.zfb_t1);
        zfbD0Item = (RateSettingItemView)findViewById(R.id.zfb_d0);
        tfbT1Item = (RateSettingItemView)findViewById(R.id.tfb_t1);
        tfbD0Item = (RateSettingItemView)findViewById(R.id.tfb_d0);
        qqT1Item = (RateSettingItemView)findViewById(R.id.qq_t1);
        qqD0Item = (RateSettingItemView)findViewById(R.id.qq_d0);
        findViewById(R.id.next).setOnClickListener(this);
        // Neither request waits for the other, so the rates and the minimums may arrive in either
        // order; each response only touches its own item properties.
        HttpManager.postJson(this).setTo("qg_user").setAction("default_term_fee_query")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build().execute(new ResponseCallback() {
            @Override
            public void onFailure(int code, String message, JSONObject jsonObject) {}

            @Override
            public void onSuccess(final String message, final JSONObject jsonObject) {
                // Rates arrive as integer hundredths of a percent keyed by code, and are shown as
                // percentages, the reverse of the conversion in submitRates.
                Map<String, String> feeInfo = FeeRateParser.parseFeeRates(jsonObject.optString("fee_info"));
                wxT1Item.setIcon(R.mipmap.icon_wxpay);
                wxT1Item.setExplain("T+1费率（%）：");
                // Dividing by 100.0 keeps the fraction, for example 38 becomes "0.38" and 100
                // becomes "1.0".
                wxT1Item.setRate((Integer.parseInt(feeInfo.get("0"))/100.0)+"");
                wxD0Item.setIcon(R.mipmap.icon_wxpay);
                wxD0Item.setExplain("D0费率（%）：");
                wxD0Item.setRate((Integer.parseInt(feeInfo.get("2"))/100.0)+"");
                zfbT1Item.setIcon(R.mipmap.icon_zfb);
                zfbT1Item.setExplain("T+1费率（%）：");
                zfbT1Item.setRate((Integer.parseInt(feeInfo.get("1"))/100.0)+"");
                zfbD0Item.setIcon(R.mipmap.icon_zfb);
                zfbD0Item.setExplain("D0费率（%）：");
                zfbD0Item.setRate((Integer.parseInt(feeInfo.get("3"))/100.0)+"");
                tfbT1Item.setIcon(R.mipmap.icon_tfb);
                tfbT1Item.setExplain("T+1费率（%）：");
                tfbT1Item.setRate((Integer.parseInt(feeInfo.get("4"))/100.0)+"");
                tfbD0Item.setIcon(R.mipmap.icon_tfb);
                tfbD0Item.setExplain("D0费率（%）：");
                tfbD0Item.setRate((Integer.parseInt(feeInfo.get("5"))/100.0)+"");
                qqT1Item.setIcon(R.mipmap.receive_qq_icon);
                qqT1Item.setExplain("T+1费率（%）：");
                qqT1Item.setRate((Integer.parseInt(feeInfo.get("6"))/100.0)+"");
                qqD0Item.setIcon(R.mipmap.receive_qq_icon);
                qqD0Item.setExplain("D0费率（%）：");
                qqD0Item.setRate((Integer.parseInt(feeInfo.get("7"))/100.0)+"");
            }
        });
        HttpManager.postJson(this).setTo("qg_user").setAction("settle_feeinfo")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String message, JSONObject jsonObject) {
                // The agent fee records set the lower limit for each item, under the same code
                // keys.
                Map<String, String> feeInfo =
                        FeeRateParser.parseFeeRates(jsonObject.optString("agent_fee_records"), true);
                // Minimums go to the items as strings, without the /100 conversion applied to the
                // rates above.
                wxT1Item.setMin(feeInfo.get("0"));
                wxD0Item.setMin(feeInfo.get("2"));
                zfbT1Item.setMin(feeInfo.get("1"));
                zfbD0Item.setMin(feeInfo.get("3"));
                tfbT1Item.setMin(feeInfo.get("4"));
                tfbD0Item.setMin(feeInfo.get("5"));
                qqT1Item.setMin(feeInfo.get("6"));
                qqD0Item.setMin(feeInfo.get("7"));
            }
        });
    }
}
