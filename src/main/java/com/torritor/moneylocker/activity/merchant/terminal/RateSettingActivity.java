/*
 * Shows a merchant's settlement fee rates in editable rows and sends the edited values back to the
 * server. onCreate reads the type, merchant id, mobile, name and two SerializableMaps from the
 * intent. initViews then lays out the transfer rows, plus the floor rows and agreement checkbox
 * for type 2, and fills them from those maps. A SettlementFeeApi query follows, and
 * agentFeeCallback turns its records into each row's minimum. Every map lookup, minimum and
 * submitted entry uses the same keys: "0"/"2" for the Wx T1/D0 rows, "1"/"3" for Zfb, "4"/"5" for
 * Tfb and "6"/"7" for Qq. Tapping next runs submitRates, and saveCallback finishes the activity
 * once its success dialog is dismissed.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.SettlementRate;
import com.torritor.moneylocker.activity.merchant.FeeRateParser;
import com.torritor.moneylocker.activity.merchant.SettlementFeeApi;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.SerializableMap;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.view.MessageDialog;
import com.torritor.moneylocker.view.RateSettingItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RateSettingActivity extends BaseActivity {

    /**
     * Assigned only in the type 2 branch of initViews and stays null for every other type.
     */
    private CheckBox agreementCheckBox;
    /**
     * The eight floor rows are assigned only when activityType is 2, so every use sits behind that
     * check or behind a checked agreementCheckBox, which exists only then.
     */
    private RateSettingItemView floorWxT1Rate;
    private RateSettingItemView floorWxD0Rate;
    private RateSettingItemView floorZfbT1Rate;
    private RateSettingItemView floorZfbD0Rate;
    private RateSettingItemView floorTfbT1Rate;
    private RateSettingItemView floorTfbD0Rate;
    private RateSettingItemView floorQqT1Rate;
    private RateSettingItemView floorQqD0Rate;
    /**
     * The eight transfer rows are looked up for every type, so they are always non-null after
     * initViews.
     */
    private RateSettingItemView transferWxT1Rate;
    private RateSettingItemView transferWxD0Rate;
    private RateSettingItemView transferZfbT1Rate;
    private RateSettingItemView transferZfbD0Rate;
    private RateSettingItemView transferTfbT1Rate;
    private RateSettingItemView transferTfbD0Rate;
    private RateSettingItemView transferQqT1Rate;
    private RateSettingItemView transferQqD0Rate;

    /**
     * Taken from the "type" extra, with -1 when it is absent. Only 2 and 3 are branched on; any
     * other value gets neither a title nor a floor section.
     */
    private int activityType;

    /**
     * Raw maps unwrapped from the intent's SerializableMaps and read with string keys "0" to "7"
     * by showFloorRates and showTransferRates.
     */
    private HashMap floorMap;
    private HashMap transferMap;

    private String queryMchId;

    private String mobile;

    private String merchantName;

    /**
     * Rebuilds the rate rows from a "fee_info" string parsed by FeeRateParser. Failure is ignored,
     * so the rows keep their current values.
     */
    private ResponseCallback feeInfoCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String message, JSONObject data) {
            Map<String, String> rateMap = FeeRateParser.parseFeeRates(data.optString("fee_info"));

            // Floor rows exist only for type 2, so refreshing them for other types would hit null
            // fields.
            if(activityType == 2) {
                showFloorRates(rateMap);
            }
            showTransferRates(rateMap);
        }

        @Override
        public void onFailure(int errorCode, String message, JSONObject data) {

        }
    };

    /**
     * Answers the query started in onCreate by parsing "agent_fee_records" and passing each value
     * to setMin. A floor row and a transfer row sharing a key get the same minimum, and a key
     * missing from the records passes null.
     */
    private ResponseCallback agentFeeCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String message, JSONObject data) {
            Map<String, String> rateMap = FeeRateParser.parseFeeRates(data.optString("agent_fee_records"), true);
            if(activityType == 2) {
                floorWxT1Rate.setMin(rateMap.get("0"));
                floorWxD0Rate.setMin(rateMap.get("2"));
                floorZfbT1Rate.setMin(rateMap.get("1"));
                floorZfbD0Rate.setMin(rateMap.get("3"));
                floorTfbT1Rate.setMin(rateMap.get("4"));
                floorTfbD0Rate.setMin(rateMap.get("5"));
                floorQqT1Rate.setMin(rateMap.get("6"));
                floorQqD0Rate.setMin(rateMap.get("7"));
            }

            transferWxT1Rate.setMin(rateMap.get("0"));
            transferWxD0Rate.setMin(rateMap.get("2"));
            transferZfbT1Rate.setMin(rateMap.get("1"));
            transferZfbD0Rate.setMin(rateMap.get("3"));
            transferTfbT1Rate.setMin(rateMap.get("4"));
            transferTfbD0Rate.setMin(rateMap.get("5"));
            transferQqT1Rate.setMin(rateMap.get("6"));
            transferQqD0Rate.setMin(rateMap.get("7"));
        }

        @Override
        public void onFailure(int errorCode, String message, JSONObject data) {
            // Leaves failure handling to the base ResponseCallback, so no row receives a minimum.
            super.onFailure(errorCode, message, data);
        }
    };

    /**
     * On a successful update, shows a confirmation dialog and closes the screen only when that
     * dialog is dismissed.
     */
    private ResponseCallback saveCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String message, JSONObject data) {
            MessageDialog dialog = new MessageDialog(RateSettingActivity.this);
            dialog.setMessage("费率设置成功");
            dialog.showDelayed(3000L);
            // finish is tied to dismissal, so the activity stays open while the delayed dialog is
            // up.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RateSettingActivity.this.finish();
                }
            });
        }

        @Override
        public void onFailure(int errorCode, String message, JSONObject data) {
            super.onFailure(errorCode, message, data);
        }
    };

    @Override
    protected void onViewClick(View v) {
        // Only the next button is handled; other ids reaching onViewClick do nothing.
        switch (v.getId()) {
            case R.id.next:
                submitRates();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rate_setting);

        Intent intent = getIntent();
        activityType = intent.getIntExtra("type", -1);
        queryMchId = intent.getStringExtra("query_mch_id");
        mobile = intent.getStringExtra("mobile");
        merchantName = intent.getStringExtra("name");
        // Both "floor_map" and "trans_map" must be in the extras. A missing one makes bundle.get
        // return null, and calling getMap on it throws.
        Bundle bundle = intent.getExtras();
        floorMap = ((SerializableMap)bundle.get("floor_map")).getMap();
        transferMap = ((SerializableMap)bundle.get("trans_map")).getMap();

        // Views must be bound before the fee query starts, because agentFeeCallback calls setMin
        // on these rows.
        initViews();

        // The answer arrives asynchronously in agentFeeCallback, after the rows were filled from
        // the intent maps.
        SettlementFeeApi.querySettlementFee(this, agentFeeCallback);
    }

    private void initViews() {
        // Declared final so the checkbox listener below can capture them.
        final View transferRateTitle = findViewById(R.id.ll_transfer_title);
        final View transferRateView = findViewById(R.id.transferRate);
        transferWxT1Rate = (RateSettingItemView)transferRateView.findViewById(R.id.rate_wx_t1);
        transferWxD0Rate = (RateSettingItemView)transferRateView.findViewById(R.id.rate_wx_d0);
        transferZfbT1Rate = (RateSettingItemView)transferRateView.findViewById(R.id.rate_zfb_t1);
        transferZfbD0Rate = (RateSettingItemView)transferRateView.findViewById(R.id.rate_zfb_d0);
        transferTfbT1Rate = (RateSettingItemView)transferRateView.findViewById(R.id.rate_tfb_t1);
        transferTfbD0Rate = (RateSettingItemView)transferRateView.findViewById(R.id.rate_tfb_d0);
        transferQqT1Rate = (RateSettingItemView)transferRateView.findViewById(R.id.rate_qq_t1);
        transferQqD0Rate = (RateSettingItemView)transferRateView.findViewById(R.id.rate_qq_d0);
        // Type 2 reveals the floor title and container, binds the floor rows and enables the
        // agreement checkbox.
        if(activityType == 2) {
            findViewById(R.id.ll_floorRate_title).setVisibility(View.VISIBLE);
            findViewById(R.id.floorRate).setVisibility(View.VISIBLE);
            // Floor and transfer containers reuse the same child ids. Each lookup must go through
            // its container, otherwise findViewById could return a row from the other section.
            floorWxT1Rate = (RateSettingItemView)findViewById(R.id.floorRate).findViewById(R.id.rate_wx_t1);
            floorWxD0Rate = (RateSettingItemView)findViewById(R.id.floorRate).findViewById(R.id.rate_wx_d0);
            floorZfbT1Rate = (RateSettingItemView)findViewById(R.id.floorRate).findViewById(R.id.rate_zfb_t1);
            floorZfbD0Rate = (RateSettingItemView)findViewById(R.id.floorRate).findViewById(R.id.rate_zfb_d0);
            floorTfbT1Rate = (RateSettingItemView)findViewById(R.id.floorRate).findViewById(R.id.rate_tfb_t1);
            floorTfbD0Rate = (RateSettingItemView)findViewById(R.id.floorRate).findViewById(R.id.rate_tfb_d0);
            floorQqT1Rate = (RateSettingItemView)findViewById(R.id.floorRate).findViewById(R.id.rate_qq_t1);
            floorQqD0Rate = (RateSettingItemView)findViewById(R.id.floorRate).findViewById(R.id.rate_qq_d0);

            agreementCheckBox = (CheckBox)findViewById(R.id.agreement_ck);
            agreementCheckBox.setVisibility(View.VISIBLE);
            // Checking hides the whole transfer section. submitRates then builds the transfer list
            // from the floor rows, so the hidden transfer values are never sent.
            agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        transferRateView.setVisibility(View.GONE);
                        transferRateTitle.setVisibility(View.GONE);
                    }else {
                        transferRateView.setVisibility(View.VISIBLE);
                        transferRateTitle.setVisibility(View.VISIBLE);
                    }
                }
            });
        }else if(activityType == 3) {
            transferRateTitle.setVisibility(View.VISIBLE);
            transferRateView.setVisibility(View.VISIBLE);
        }
        // floorMap is displayed only for type 2. The transfer rows are filled from transferMap for
        // every type.
        if(activityType == 2) {
            setTitleText("代理费率设置");
            showFloorRates(floorMap);
        }else if(activityType == 3){
            setTitleText("终端费率设置");
        }
        showTransferRates(transferMap);

        ((TextView)findViewById(R.id.mobile)).setText(mobile);
        ((TextView)findViewById(R.id.name)).setText(merchantName);

        // The activity itself is the click listener for next.
        findViewById(R.id.next).setOnClickListener(this);
    }

    /**
     * Gives each floor row its icon, a T+1 or D0 label and its starting value. A key absent from
     * the map passes null to setRate.
     */
    private void showFloorRates(Map<String, String> floorRate) {
        floorWxT1Rate.setIcon(R.mipmap.icon_wxpay);
        floorWxT1Rate.setExplain("T+1费率（%）：");
        floorWxT1Rate.setRate(floorRate.get("0"));
        floorWxD0Rate.setIcon(R.mipmap.icon_wxpay);
        floorWxD0Rate.setExplain("D0费率（%）：");
        floorWxD0Rate.setRate(floorRate.get("2"));
        floorZfbT1Rate.setIcon(R.mipmap.icon_zfb);
        floorZfbT1Rate.setExplain("T+1费率（%）：");
        floorZfbT1Rate.setRate(floorRate.get("1"));
        floorZfbD0Rate.setIcon(R.mipmap.icon_zfb);
        floorZfbD0Rate.setExplain("D0费率（%）：");
        floorZfbD0Rate.setRate(floorRate.get("3"));
        floorTfbT1Rate.setIcon(R.mipmap.icon_tfb);
        floorTfbT1Rate.setExplain("T+1费率（%）：");
        floorTfbT1Rate.setRate(floorRate.get("4"));
        floorTfbD0Rate.setIcon(R.mipmap.icon_tfb);
        floorTfbD0Rate.setExplain("D0费率（%）：");
        floorTfbD0Rate.setRate(floorRate.get("5"));

        floorQqT1Rate.setIcon(R.mipmap.receive_qq_icon);
        floorQqT1Rate.setExplain("T+1费率（%）：");
        floorQqT1Rate.setRate(floorRate.get("6"));
        floorQqD0Rate.setIcon(R.mipmap.receive_qq_icon);
        floorQqD0Rate.setExplain("D0费率（%）：");
        floorQqD0Rate.setRate(floorRate.get("7"));

    }

    /**
     * Fills the transfer rows the same way. It is called with the intent's transferMap from
     * initViews and with parsed data from feeInfoCallback.
     */
    private void showTransferRates(Map<String, String> transferRate) {
        transferWxT1Rate.setIcon(R.mipmap.icon_wxpay);
        transferWxT1Rate.setExplain("T+1费率（%）：");
        transferWxT1Rate.setRate(transferRate.get("0"));
        transferWxD0Rate.setIcon(R.mipmap.icon_wxpay);
        transferWxD0Rate.setExplain("D0费率（%）：");
        transferWxD0Rate.setRate(transferRate.get("2"));
        transferZfbT1Rate.setIcon(R.mipmap.icon_zfb);
        transferZfbT1Rate.setExplain("T+1费率（%）：");
        transferZfbT1Rate.setRate(transferRate.get("1"));
        transferZfbD0Rate.setIcon(R.mipmap.icon_zfb);
        transferZfbD0Rate.setExplain("D0费率（%）：");
        transferZfbD0Rate.setRate(transferRate.get("3"));
        transferTfbT1Rate.setIcon(R.mipmap.icon_tfb);
        transferTfbT1Rate.setExplain("T+1费率（%）：");
        transferTfbT1Rate.setRate(transferRate.get("4"));
        transferTfbD0Rate.setIcon(R.mipmap.icon_tfb);
        transferTfbD0Rate.setExplain("D0费率（%）：");
        transferTfbD0Rate.setRate(transferRate.get("5"));
        transferQqT1Rate.setIcon(R.mipmap.receive_qq_icon);
        transferQqT1Rate.setExplain("T+1费率（%）：");
        transferQqT1Rate.setRate(transferRate.get("6"));
        transferQqD0Rate.setIcon(R.mipmap.receive_qq_icon);
        transferQqD0Rate.setExplain("D0费率（%）：");
        transferQqD0Rate.setRate(transferRate.get("7"));
    }

    /**
     * Rates are entered as percentages and sent as whole hundredths: "0.5" becomes 50 and "1.25"
     * becomes 125, rounded to the nearest, so "0.29" becomes 29. An empty or non-numeric field
     * shows a toast and returns before any request is made. For type 3 the floor list stays empty.
     */
    private void submitRates() {
        // Holds the eight floor entries for type 2, added in row order (0, 2, 1, 3, 4, 5, 6, 7)
        // rather than key order.
        List<SettlementRate> rates = new ArrayList<>();
        if(activityType == 2) {
            try {
                // A bad value in any row throws, and the whole submission is abandoned even if
                // earlier entries were already added. parseDouble trims surrounding whitespace and
                // accepts a sign, so " -0.3 " becomes -30.
                rates.add(new SettlementRate("0", "" + Math.round(100 * Double.parseDouble(floorWxT1Rate.getRate()))));
                rates.add(new SettlementRate("2", "" + Math.round(100 * Double.parseDouble(floorWxD0Rate.getRate()))));
                rates.add(new SettlementRate("1", "" + Math.round(100 * Double.parseDouble(floorZfbT1Rate.getRate()))));
                rates.add(new SettlementRate("3", "" + Math.round(100 * Double.parseDouble(floorZfbD0Rate.getRate()))));
                rates.add(new SettlementRate("4", "" + Math.round(100 * Double.parseDouble(floorTfbT1Rate.getRate()))));
                rates.add(new SettlementRate("5", "" + Math.round(100 * Double.parseDouble(floorTfbD0Rate.getRate()))));
                rates.add(new SettlementRate("6", "" + Math.round(100 * Double.parseDouble(floorQqT1Rate.getRate()))));
                rates.add(new SettlementRate("7", "" + Math.round(100 * Double.parseDouble(floorQqD0Rate.getRate()))));
            } catch (NumberFormatException e) {
                ToastUtil.showToast(this, "费率设置错误");
                return;
            }
        }
        // Always ends with eight entries under the same keys, whichever rows supplied them.
        List<SettlementRate> transferRates = new ArrayList<>();
        try {
            // the agreement checkbox only exists for agent rate setting (type 2)
            if (agreementCheckBox != null && agreementCheckBox.isChecked()){
                // With the agreement checked, each floor value is sent again under the matching
                // transfer key. For example, a Wx T1 floor rate of "0.38" yields 38 in both lists.
                transferRates.add(new SettlementRate("0", "" + Math.round(100 * Double.parseDouble(floorWxT1Rate.getRate()))));
                transferRates.add(new SettlementRate("2", "" + Math.round(100 * Double.parseDouble(floorWxD0Rate.getRate()))));
                transferRates.add(new SettlementRate("1", "" + Math.round(100 * Double.parseDouble(floorZfbT1Rate.getRate()))));
                transferRates.add(new SettlementRate("3", "" + Math.round(100 * Double.parseDouble(floorZfbD0Rate.getRate()))));
                transferRates.add(new SettlementRate("4", "" + Math.round(100 * Double.parseDouble(floorTfbT1Rate.getRate()))));
                transferRates.add(new SettlementRate("5", "" + Math.round(100 * Double.parseDouble(floorTfbD0Rate.getRate()))));
                transferRates.add(new SettlementRate("6", "" + Math.round(100 * Double.parseDouble(floorQqT1Rate.getRate()))));
                transferRates.add(new SettlementRate("7", "" + Math.round(100 * Double.parseDouble(floorQqD0Rate.getRate()))));
            }else {
                // Otherwise the transfer rows' own entries are used, which is always the case for
                // type 3.
                transferRates.add(new SettlementRate("0", "" + Math.round(100 * Double.parseDouble(transferWxT1Rate.getRate()))));
                transferRates.add(new SettlementRate("2", "" + Math.round(100 * Double.parseDouble(transferWxD0Rate.getRate()))));
                transferRates.add(new SettlementRate("1", "" + Math.round(100 * Double.parseDouble(transferZfbT1Rate.getRate()))));
                transferRates.add(new SettlementRate("3", "" + Math.round(100 * Double.parseDouble(transferZfbD0Rate.getRate()))));
                transferRates.add(new SettlementRate("4", "" + Math.round(100 * Double.parseDouble(transferTfbT1Rate.getRate()))));
                transferRates.add(new SettlementRate("5", "" + Math.round(100 * Double.parseDouble(transferTfbD0Rate.getRate()))));
                transferRates.add(new SettlementRate("6", "" + Math.round(100 * Double.parseDouble(transferQqT1Rate.getRate()))));
                transferRates.add(new SettlementRate("7", "" + Math.round(100 * Double.parseDouble(transferQqD0Rate.getRate()))));
            }
        } catch (NumberFormatException e) {
            ToastUtil.showToast(this, "费率设置错误");
            return;
        }

        // Runs only after both lists parsed without error, and sends the type and merchant id with
        // them. saveCallback handles the result.
        SettlementFeeApi.updateFeeRate(this, activityType, queryMchId, rates, transferRates, saveCallback);
    }
}
