/*
 * Shows the result of a submitted withdrawal: it reads the draw id, amount, bank name and card
 * tail that WithdrawActivity put into the intent, fills three text views, and closes when the
 * button is pressed.
 */
package com.torritor.moneylocker.activity.withdraw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.StringUtil;

public class WithdrawApplyActivity extends BaseActivity
{
	private TextView drawIdView;
	private TextView cardInfoView;
	private TextView moneyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_apply);

		
		setTitleText( getString(R.string.title_activity_withdraw_apply));

		Intent intent = getIntent();
		String drawId = intent.getStringExtra("drawId");
		String drawMoney = intent.getStringExtra("drawMoney");
		intent.getStringExtra("fee");
		intent.getStringExtra("recvMoney");
		String bankName = intent.getStringExtra("bankName");
		String lastCardId = intent.getStringExtra("lastCardId");
		
		drawIdView = (TextView) findViewById(R.id.tv_draw_id);
		cardInfoView = (TextView) findViewById(R.id.tv_card_info);
		moneyView = (TextView) findViewById(R.id.tv_money);

		drawIdView.setText(drawId);
		// The card line is the bank name, two spaces, 尾号 and the last four characters of the card
		// id.
		cardInfoView.setText(bankName+"  尾号"+lastCardId);
		// drawMoney arrives as the server's string and is formatted by formatAmountString.
		moneyView.setText("￥"+StringUtil.formatAmountString(drawMoney));
		
		Button next = (Button) findViewById(R.id.btn_next);
		next.setOnClickListener(this);
	}
	
 
	@Override
	protected void onViewClick(View view) {
		if (view.getId() == R.id.btn_next) {
			// WithdrawActivity has already finished, so closing this screen returns to the screen
			// that opened the withdrawal form.
			finish();
		} 
	}



}
