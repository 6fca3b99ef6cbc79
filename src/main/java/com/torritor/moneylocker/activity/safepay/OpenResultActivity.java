/*
 * A result screen that keeps the remaining verification count from its param_verify_left extra and
 * offers two exits. One opens MessageVerifyActivity with that count, and the other opens
 * MerchantSettlementActivity.
 */
package com.torritor.moneylocker.activity.safepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.MerchantSettlementActivity;
import com.torritor.moneylocker.base.BaseActivity;

public class OpenResultActivity extends BaseActivity {

	/**********************************
	 * 成员变量
	 **********************************/
	private int verifyLeft;		//实名认证剩余次数

	
	public static void start(Activity activity ,int count) {
		Intent intent = new Intent();
		intent.setClass(activity, OpenResultActivity.class);
		intent.putExtra("param_verify_left", count);
		activity.startActivity(intent);
	}
	
	
	@Override
	protected void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.btn_use:
			MessageVerifyActivity.start(this, verifyLeft);
			break;
		case R.id.btn_check:
			startActivity(new Intent(this, MerchantSettlementActivity.class));
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safepay_open_result);
		setTitleText(getString(R.string.title_activity_safepay_open));
		
		// A missing extra gives 0, which MessageVerifyActivity then treats as no attempts left.
		verifyLeft = getIntent().getIntExtra("param_verify_left", 0);
		findViewById(R.id.btn_use).setOnClickListener(this);
		findViewById(R.id.btn_check).setOnClickListener(this);
	}
	
}
