/*
 * Confirms a safe-pay payment and routes it by login state. The param_price_scheme extra sets the
 * mode: 0 shows the pay title, and any other value shows the buy title, a purchasing message and a
 * history link. The confirm button goes to PayRequestActivity with the scheme when
 * AppConfig.autoLogin is set, and to TwoCodePayDialogActivity otherwise. The live screen is
 * exposed through a static field.
 */
package com.torritor.moneylocker.activity.safepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.twocodepay.PayRequestActivity;
import com.torritor.moneylocker.activity.twocodepay.TwoCodePayDialogActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.DisplayUtil;

public class PayActivity extends BaseActivity {

	/**********************************
	 * 成员变量
	 **********************************/
	public static Activity instance;
	private int priceScheme;	//价格方案
	private TextView historyView;	//交易记录按钮
	
	
	/**
	 * 添加交易记录按钮
	 */
	private void addHistoryButton() {
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.title_layout);
		historyView = new TextView(this);
		historyView.setText(getString(R.string.menu_buy_history));
		historyView.setTextColor(getResources().getColorStateList(R.drawable.textview_status));
		historyView.setPadding(DisplayUtil.dpToPx(this, 15), 0, DisplayUtil.dpToPx(this, 15), 0);
		historyView.setGravity(Gravity.CENTER);
		historyView.setOnClickListener(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rootLayout.addView(historyView, params);
	}
	
	
	public static void start(Activity activity, int priceScheme) {
		Intent intent = new Intent();
		intent.setClass(activity, PayActivity.class);
		intent.putExtra("param_price_scheme", priceScheme);
		activity.startActivity(intent);
	}
	

	@Override
	protected void onViewClick(View view) {
		// The history link has no id, so it is matched by reference. Every other registered click,
		// btn_comfirm, starts payment.
		if (view == historyView) {
			startActivity(new Intent(this, BuyRecordActivity.class));
			return;
		}
		if (AppConfig.autoLogin) {
			// The scheme passes through unchanged, and 0 here means the plain pay mode.
			PayRequestActivity.startWithPriceScheme(PayActivity.this, 2, priceScheme);
		} else {
			TwoCodePayDialogActivity.start(PayActivity.this, 2);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safepay_pay);
		instance = this;
		
		// BuyActivity passes a plan from 1 to 3. OpenActivity starts this screen with no extra,
		// which gives 0.
		priceScheme = getIntent().getIntExtra("param_price_scheme", 0);
		if (priceScheme == 0) {
			setTitleText(getString(R.string.title_activity_safepay_pay));
		} else {
			setTitleText(getString(R.string.title_activity_safepay_buy));
			((TextView) findViewById(R.id.tv_view1)).setText("正在购买安全服务...");
			addHistoryButton();
		}
		
		findViewById(R.id.btn_comfirm).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
}
