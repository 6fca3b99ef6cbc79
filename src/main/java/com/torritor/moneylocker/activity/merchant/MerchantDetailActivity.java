/*
 * Shows the detail screen for one sub-agent (type 2) or terminal merchant (type 3), chosen by the
 * "type" intent extra. onCreate binds the views, adds a rate-setting button to the title bar,
 * picks the query action from the type and posts one request. Its callback fills the profile
 * fields and two fee-rate tables: floor rates and transfer rates. Clicking a section header
 * toggles it so that at most one table is open at a time. Once the transfer rates exist, the added
 * button opens RateSettingActivity with both rate maps and the merchant's identity.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.terminal.RateSettingActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.SerializableMap;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantDetailActivity extends BaseActivity {

    private TextView transferQqT1View;
    private TextView transferQqD0View;

    private LinearLayout floorRateLayout;
    private LinearLayout transferRateLayout;
    private LinearLayout floorRate;
    private LinearLayout transferRate;
    /**
     * Each flag mirrors whether its table is visible and which arrow it shows. The expand and
     * collapse helpers are the only code that writes them, so the flag, arrow and visibility
     * always change together.
     */
    private boolean floorExpanded = false;
    private boolean transferExpanded = false;
    private TextView mobileView;
    private TextView nameView;
    private TextView amountView;
    private TextView registerTimeView;
    private TextView upgradeTimeView;
    private TextView rateSettingView;
    private LinearLayout amountLayout;
    private LinearLayout upgradeTimeLayout;
    private ImageView floorArrow;
    private ImageView transferArrow;
    /** 下级代理地板费率 */
    private TextView floorWxT1View;
    private TextView floorWxD0View;

    private TextView floorZfbT1View;
    private TextView floorZfbD0View;

    private TextView floorTfbT1View;
    private TextView floorTfbD0View;
    private TextView floorQqT1View;
    private TextView floorQqD0View;
    /** 下级/终端 划拨费率 */
    private TextView transferWxT1View;
    private TextView transferWxD0View;

    private TextView transferZfbT1View;
    private TextView transferZfbD0View;

    private TextView transferTfbT1View;
    private TextView transferTfbD0View;
    private String mobile;

    /**
     * Stays -1 when the caller sent no "type" extra. Only 2 and 3 choose a title, a query action
     * and which transfer-rate array to parse.
     */
    private int type = -1;

    /**
     * Keyed by the server's fee_type string ("0" to "7"), with the rate already divided by 100 as
     * text. It is filled in the request callback and forwarded as "floor_map".
     */
    private HashMap<String, String> floorFeeRates;

    /**
     * Left null until the detail request succeeds. onViewClick checks for null to decide whether
     * the rate-setting button may open the next screen.
     */
    private HashMap<String, String> transferFeeRates;

    /**
     * Taken from the "mch_id" extra. It is sent as both agent_id and terminal_id in the query, and
     * forwarded as "query_mch_id".
     */
    private String merchantId;

    private String merchantName;


    /**
     * Builds a fee_type to rate map from the server array. Each fee_rate is parsed as an integer
     * and divided by 100.0, so "38" becomes 0.38 and is stored as "0.38", and "60" is stored as
     * "0.6". A null array gives an empty map.
     */
    private HashMap<String, String> parseFeeRates(JSONArray array) {
        HashMap<String, String> rates = new HashMap<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject feeObj = array.optJSONObject(i);
                double rate;
                try {
                    // A non-integer fee_rate such as "" or "0.5" throws NumberFormatException. The
                    // catch below logs it and skips only that entry, so its cell gets no value.
                    rate = Integer.parseInt(feeObj.optString("fee_rate")) / 100.0;
                    rates.put(feeObj.optString("fee_type"), rate + "");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return rates;
    }

    /**
     * The down arrow marks the open state and the up arrow the closed state; the collapse helpers
     * set the opposite pair.
     */
    private void expandFloorRate() {
        floorExpanded = true;
        floorArrow.setImageResource(R.mipmap.arrow_down2);
        floorRate.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the title-bar button in code: full height, 15dp padding on each side, pinned to the
     * right edge. RelativeLayout params are used, so the parent passed in must be a
     * RelativeLayout.
     */
    private void addRateSettingButton(ViewGroup parent) {
        rateSettingView = new TextView(this);
        rateSettingView.setText(R.string.rateSetting);
        rateSettingView.setTextColor(getResources().getColorStateList(R.color.white1));
        rateSettingView.setPadding(DisplayUtil.dpToPx(this, 15), 0, DisplayUtil.dpToPx(this, 15), 0);
        rateSettingView.setGravity(Gravity.CENTER);
        // The activity is the click listener, so taps reach onViewClick. The view is given no id,
        // so there it is matched by identity, not by the id switch.
        rateSettingView.setOnClickListener(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        parent.addView(rateSettingView, layoutParams);
    }


    private void collapseFloorRate() {
        floorExpanded = false;
        floorArrow.setImageResource(R.mipmap.arrow_up2);
        floorRate.setVisibility(View.GONE);
    }

    private void expandTransferRate() {
        transferExpanded = true;
        transferArrow.setImageResource(R.mipmap.arrow_down2);
        transferRate.setVisibility(View.VISIBLE);
    }

    private void collapseTransferRate() {
        transferExpanded = false;
        transferArrow.setImageResource(R.mipmap.arrow_up2);
        transferRate.setVisibility(View.GONE);
    }


    @Override
    protected void onViewClick(View view) {
        // Before the detail response sets transferFeeRates, a tap on this button falls into the
        // switch below. Since it has no id, it reaches the default case and does nothing.
        if (view.equals(rateSettingView) && transferFeeRates != null) {
            Intent intent = new Intent(this, RateSettingActivity.class);
            // The rate maps are wrapped in SerializableMap so they can travel in the Bundle under
            // "floor_map" and "trans_map".
            SerializableMap floorMap = new SerializableMap();
            SerializableMap transferMap = new SerializableMap();
            floorMap.setMap(floorFeeRates);
            transferMap.setMap(transferFeeRates);
            Bundle bundle = new Bundle();
            bundle.putSerializable("floor_map", floorMap);
            bundle.putSerializable("trans_map", transferMap);
            intent.putExtras(bundle);
            intent.putExtra("type", type);
            intent.putExtra("mobile", mobile);
            intent.putExtra("query_mch_id", merchantId);
            intent.putExtra("name", merchantName);
            startActivity(intent);
        } else {
            // Accordion behaviour. Tapping an open header closes it. Tapping a closed one first
            // closes the other section, so the two tables are never open together.
            switch (view.getId()) {
                case R.id.floorRateLayout:
                    if (floorExpanded) {
                        collapseFloorRate();
                    } else {
                        collapseTransferRate();
                        expandFloorRate();
                    }
                    break;
                case R.id.transferRateLayout:
                    if (transferExpanded) {
                        collapseTransferRate();
                    } else {
                        collapseFloorRate();
                        expandTransferRate();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agent_merchant_detail_layout);
        // Both extras are read before the views are set up because type decides which rows are
        // shown and which action is queried.
        merchantId = getIntent().getStringExtra("mch_id");
        type = getIntent().getIntExtra("type", -1);
        floorRateLayout = (LinearLayout) findViewById(R.id.floorRateLayout);
        transferRateLayout = (LinearLayout) findViewById(R.id.transferRateLayout);
        floorRate = (LinearLayout) findViewById(R.id.floorRate);
        transferRate = (LinearLayout) findViewById(R.id.transferRate);
        floorRateLayout.setOnClickListener(this);
        transferRateLayout.setOnClickListener(this);
        amountLayout = (LinearLayout) findViewById(R.id.amountLayout);
        upgradeTimeLayout = (LinearLayout) findViewById(R.id.upgradeTimeLayout);
        floorArrow = (ImageView) findViewById(R.id.iv1);
        transferArrow = (ImageView) findViewById(R.id.iv2);
        mobileView = (TextView) findViewById(R.id.mobile);
        nameView = (TextView) findViewById(R.id.name);
        amountView = (TextView) findViewById(R.id.amount);
        registerTimeView = (TextView) findViewById(R.id.registerTime);
        upgradeTimeView = (TextView) findViewById(R.id.upgradeTime);


        // The floor and transfer tables reuse the same child ids. Each lookup is therefore scoped
        // to its container (floorRate or transferRate); an activity-wide lookup would return the
        // same cell for both tables.
        floorWxT1View = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_wx_t1);
        floorWxD0View = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_wx_d0);
        floorZfbT1View = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_zfb_t1);
        floorZfbD0View = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_zfb_d0);
        this.floorTfbT1View = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_tfb_t1);
        floorTfbD0View = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_tfb_d0);
        floorQqT1View = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_qq_t1);
        floorQqD0View = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_qq_d0);

        transferWxT1View = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_wx_t1);
        transferWxD0View = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_wx_d0);
        transferZfbT1View = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_zfb_t1);
        transferZfbD0View = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_zfb_d0);
        transferTfbT1View = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_tfb_t1);
        transferTfbD0View = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_tfb_d0);
        transferQqT1View = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_qq_t1);
        transferQqD0View = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_qq_d0);

        // Called after setContentView so that title_layout exists. The cast must stay
        // RelativeLayout to match the params built in addRateSettingButton.
        addRateSettingButton(((RelativeLayout) findViewById(R.id.title_layout)));
        String act = null;
        // Type 2 shows the amount, upgrade-time and floor-rate rows, while type 3 hides them. For
        // any other type, act stays null and the title is not set here.
        if (type == 2) {
            setTitleText("下级代理详情");
            amountLayout.setVisibility(View.VISIBLE);
            upgradeTimeLayout.setVisibility(View.VISIBLE);
            floorRateLayout.setVisibility(View.VISIBLE);
            act = "agent_detail_query";
        } else if (type == 3) {
            setTitleText("终端商户详情");
            amountLayout.setVisibility(View.GONE);
            upgradeTimeLayout.setVisibility(View.GONE);
            floorRateLayout.setVisibility(View.GONE);
            act = "terminal_detail_query";
        }

        // The same request shape serves both actions: merchantId is put under agent_id and
        // terminal_id, and the logged-in account's mch_id is sent as mch_id.
        HttpManager.postJson(this).setTo("qg_user").setAction(act).putData("mch_id", AppConfig.currentAccount.getMch_id()).putData("agent_id",
                merchantId).putData("terminal_id", merchantId)
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String message, JSONObject data) {
                // mobile and merchantName are kept in fields as well as shown, because the
                // rate-setting intent forwards them.
                mobile = data.optString("mobile");
                mobileView.setText(mobile);
                merchantName = data.optString("name");
                nameView.setText(merchantName);
                amountView.setText(data.optString("qr_number"));
                registerTimeView.setText(data.optString("reg_time"));
                upgradeTimeView.setText(data.optString("upgrade_time"));

                /** 初始化下级代理地板费率 */
                floorFeeRates = parseFeeRates(data.optJSONArray("agent_fee_records"));
                // The fee_type keys map to the cells as follows: "0" WX T1, "2" WX D0, "1" ZFB T1,
                // "3" ZFB D0, "4"/"5" TFB T1/D0, "6"/"7" QQ T1/D0. A type the server did not send
                // returns null from get.
                floorWxT1View.setText(floorFeeRates.get("0"));
                floorWxD0View.setText(floorFeeRates.get("2"));
                floorZfbT1View.setText(floorFeeRates.get("1"));
                floorZfbD0View.setText(floorFeeRates.get("3"));
                floorTfbT1View.setText(floorFeeRates.get("4"));
                floorTfbD0View.setText(floorFeeRates.get("5"));
                floorQqT1View.setText(floorFeeRates.get("6"));
                floorQqD0View.setText(floorFeeRates.get("7"));

                /** 初始化下级/终端划拨费率 */
                if (type == 3) {
                    // Terminals (type 3) read "fee_records" and sub-agents (type 2) read
                    // "trade_fee_records". Both are parsed the same way and fill the same transfer
                    // table.
                    transferFeeRates = parseFeeRates(data.optJSONArray("fee_records"));
                } else if (type == 2) {
                    transferFeeRates = parseFeeRates(data.optJSONArray("trade_fee_records"));
                }
                transferWxT1View.setText(transferFeeRates.get("0"));
                transferWxD0View.setText(transferFeeRates.get("2"));
                transferZfbT1View.setText(transferFeeRates.get("1"));
                transferZfbD0View.setText(transferFeeRates.get("3"));
                transferTfbT1View.setText(transferFeeRates.get("4"));
                transferTfbD0View.setText(transferFeeRates.get("5"));
                transferQqT1View.setText(transferFeeRates.get("6"));
                transferQqD0View.setText(transferFeeRates.get("7"));
            }
        });
    }

}
