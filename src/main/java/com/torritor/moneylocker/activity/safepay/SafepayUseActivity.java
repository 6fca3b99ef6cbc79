/*
 * Shows how many real-name verifications remain and offers to use one or buy more. loadUsage
 * queries RealnameApi once in onCreate; its callback stores and shows the left count and saves the
 * totals and plans through keepServiceInfo. The use button opens MessageVerifyActivity with that
 * count, or shows a toast when it is zero.
 */
package com.torritor.moneylocker.activity.safepay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.ToastUtil;

import org.json.JSONObject;

public class SafepayUseActivity extends BaseActivity {

	/**
	 * Stays 0 until the query succeeds, so tapping use before then shows the empty-count toast.
	 */
	private int leftCount;	// 剩余使用次数
	
	/**
	 * 获取使用信息
	 */
	private void loadUsage() {
		RealnameApi.queryRealnameService(this, new ResponseCallback() {
			@Override
			public void onSuccess(String msg, JSONObject jsonResult) {
				// 更新使用次数
				String left = jsonResult.optString("left");
				// left arrives as a string and is parsed as a decimal int, while the same text is
				// shown unchanged.
				leftCount = Integer.valueOf(left);
				// 更新剩余使用次数显示
				((TextView) findViewById(R.id.tv_safepay_left)).setText(left);
				// 更新总次数和价格方案
				RealnameApi.keepServiceInfo(jsonResult);
			}
		});
	}
	
	
	@Override
	protected void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.btn_use:
			if (leftCount == 0) {
				ToastUtil.showToast(this, "剩余可用次数为0，请点击购买");
			} else {
				MessageVerifyActivity.start(this, leftCount);
			}
			break;
		case R.id.btn_buy:
			startActivity(new Intent(this, BuyActivity.class));
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safepay_use);
		setTitleText(getString(R.string.title_activity_safepay));
		
		findViewById(R.id.btn_use).setOnClickListener(this);
		findViewById(R.id.btn_buy).setOnClickListener(this);
		// 获取使用信息
		loadUsage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
