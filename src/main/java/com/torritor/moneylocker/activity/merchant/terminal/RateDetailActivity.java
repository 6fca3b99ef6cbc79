/*
 * Shows the fee rates attached to one registration code, read from the intent rather than fetched.
 * The caller passes term_id, appended to the id label's existing text, and fee_records, a JSON
 * string parsed into a map keyed by settlement type code 0 to 7, each value then formatted as a
 * percentage.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.FeeRateParser;
import com.torritor.moneylocker.base.BaseActivity;

import java.util.Map;

/**
 * 费率详情
 *
 */
public class RateDetailActivity extends BaseActivity{
	
	private TextView qrcodeIdText ;
	private TextView rateWxT1Text ;
	private TextView rateWxD0Text ;
	private TextView rateZfbT1Text ;
	private TextView rateZfbD0Text ;
	private TextView rateTfbT1Text ;
	private TextView rateTfbD0Text ;
	private TextView rateQqT1Text ;
	private TextView rateQqD0Text ;
	
	/**
	 * Turns stored hundredths into a percent string, so "50" becomes "0.5"; text that is not an
	 * integer, including a missing entry since parseInt throws NumberFormatException on null,
	 * yields an empty string.
	 */
	private String formatRate( String rateStr ){
		double rate = 0 ;
		try {
			rate = Integer.parseInt(rateStr)/100.0 ;
			return rate+"" ;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onViewClick(View v) {

	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_detail_layout);
		setTitleText("费率详情");
		
		qrcodeIdText = (TextView) findViewById(R.id.qrcode_id);
		rateWxT1Text = (TextView) findViewById(R.id.rate_wx_t1);
		rateWxD0Text = (TextView) findViewById(R.id.rate_wx_d0);
		rateZfbT1Text = (TextView) findViewById(R.id.rate_zfb_t1);
		rateZfbD0Text = (TextView) findViewById(R.id.rate_zfb_d0);
		rateTfbT1Text = (TextView) findViewById(R.id.rate_tfb_t1);
		rateTfbD0Text = (TextView) findViewById(R.id.rate_tfb_d0);
		rateQqT1Text = (TextView) findViewById(R.id.rate_qq_t1);
		rateQqD0Text = (TextView) findViewById(R.id.rate_qq_d0);

		// Appends to the label text from the layout, so its prefix stays in front of the id.
		qrcodeIdText.setText(qrcodeIdText.getText().toString()+getIntent().getStringExtra("term_id"));

		Map<String,String> feeRates = FeeRateParser.parseFeeRates(getIntent().getStringExtra("fee_records"));

		rateWxT1Text.setText(formatRate(feeRates.get("0")));
		rateZfbT1Text.setText(formatRate(feeRates.get("1")));
		rateWxD0Text.setText(formatRate(feeRates.get("2")));
		rateZfbD0Text.setText(formatRate(feeRates.get("3")));
		rateTfbT1Text.setText(formatRate(feeRates.get("4")));
		rateTfbD0Text.setText(formatRate(feeRates.get("5")));
		rateQqT1Text.setText(formatRate(feeRates.get("6")));
		rateQqD0Text.setText(formatRate(feeRates.get("7")));


	}

}
