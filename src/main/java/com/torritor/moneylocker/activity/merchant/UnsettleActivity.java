/*
 * Shows the merchant's pending-settlement and frozen amounts, fetched once by a settle_sum_qry
 * request in onCreate. Tapping the frozen-amount row opens FreezeOrderActivity.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 待结算资金界面
 *
 */
public class UnsettleActivity extends BaseActivity {

	private TextView unsettleMoney;   //待结算金额
	private TextView freezeMoney;     //冻结资金
    private LinearLayout freezeMoneyLayout;

	/**
	 * Always prints two decimals, so amounts in 分 divided by 100.0 display as 元. For example,
	 * 12345 becomes "123.45" and 5 becomes "0.05".
	 */
	private DecimalFormat moneyFormat = new DecimalFormat("0.00");

	@Override
	protected void onViewClick(View v) {
	    switch (v.getId()){
            case R.id.freezeMoneyLayout:
                startActivity(new Intent(this,FreezeOrderActivity.class));
                break;
        }
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unsettle_layout);
		setTitleText("待结算资金查看");
		
		unsettleMoney = (TextView)findViewById(R.id.unsettleMoney);
        freezeMoney = (TextView)findViewById(R.id.freezeMoney);
        freezeMoneyLayout = (LinearLayout) findViewById(R.id.freezeMoneyLayout);
        freezeMoneyLayout.setOnClickListener(this);

		//查询待结算资金
	    HashMap<String ,Object> params = new HashMap<>();
        params.put("mch_id",AppConfig.currentAccount.getMch_id());
        // Both text views keep their layout defaults until this callback runs; only the success
        // callback is handled here.
        HttpManager.postJson(UnsettleActivity.this).setTo("qg_user").setAction("settle_sum_qry").setData(params).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String result, JSONObject data) {
                //sum_unsettle:待结算资金           单位:分
                //freeze_amount:冻结资金            单位:分
                int unsettledFund = data.optInt("sum_unsettle");
                // optInt yields 0 for a missing or non-numeric field, so such a reply shows "0.00"
                // instead of failing.
                int frozenFund = data.optInt("freeze_amount");
                unsettleMoney.setText(moneyFormat.format(unsettledFund / 100.0));
                freezeMoney.setText(moneyFormat.format(frozenFund / 100.0));
            }
        });

	}
}
