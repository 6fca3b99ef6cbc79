/*
 * An intro screen whose next button opens PayActivity with no price scheme, so that screen shows
 * the plain pay title, and then closes itself.
 */
package com.torritor.moneylocker.activity.safepay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

public class OpenActivity extends BaseActivity {

	@Override
	protected void onViewClick(View view) {
		if (view.getId() == R.id.btn_next) {
			startActivity(new Intent(this, PayActivity.class));
			// Finishing keeps this screen out of the back stack.
			finish();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safepay_open);
		setTitleText(getString(R.string.title_activity_safepay_open));
		
		findViewById(R.id.btn_next).setOnClickListener(this);
	}
	
}
