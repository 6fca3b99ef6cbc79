/*
 * Shows the terminal merchant management menu and opens a separate screen for each of its three
 * rows. onCreate sets the layout and routes each row's click through the base class listener to
 * onViewClick, which picks the target screen by the clicked view id.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.QueryMerchantActivity;
import com.torritor.moneylocker.base.BaseActivity;

/**
 * 终端商户管理
 *
 */
public class ManageTerminalMerchantActivity extends BaseActivity {


	@Override
	protected void onViewClick(View v) {
		// Only the three row ids registered in onCreate reach this switch; the merchant query
		// screen is told which list to show by the integer extra type, here 3.
		switch (v.getId()){
			case R.id.qrCodeSettingLayout:{
				startActivity(new Intent(this, QrCodeRateSettingActivity.class));
			}break;
			case R.id.terminalMerchantCodeLayout:{
				startActivity(new Intent(this, TerminalMerchantRateActivity.class));
			}break;
			case R.id.queryTerminalMerchantLayout:{
				Intent intent = new Intent(this, QueryMerchantActivity.class);
				intent.putExtra("type", 3);
				startActivity(intent);
			}break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_terminal_merchant_layout);
		setTitleText("终端商户管理");

		findViewById(R.id.qrCodeSettingLayout).setOnClickListener(this );
		findViewById(R.id.terminalMerchantCodeLayout).setOnClickListener(this );
		findViewById(R.id.queryTerminalMerchantLayout).setOnClickListener(this );
	}

}
