/*
 * Shows three purchase plans for the safe-pay service and hands the chosen one to the payment
 * screen. On creation it wires the next button and the radio group, adds a history link to the
 * title bar, and asks RealnameApi for the service info. The success callback stores that info
 * through keepServiceInfo and then fills the three radio buttons from AppConfig.safePayItems.
 * Checking a radio button writes 1, 2 or 3 into the shared AppConfig.loginStatus, and the next
 * button passes that value to PayActivity as its price scheme.
 */
package com.torritor.moneylocker.activity.safepay;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.StringUtil;

import org.json.JSONObject;

public class BuyActivity extends BaseActivity implements OnCheckedChangeListener {

	/**********************************
	 * View
	 **********************************/
	private TextView historyView;	//交易记录按钮
	
	
	/**
	 * 添加交易记录按钮
	 */
	private void addHistoryButton() {
		// The title bar must be a RelativeLayout with id title_layout. The link is added to it at
		// runtime, pinned to its right edge and given its full height.
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.title_layout);
		historyView = new TextView(this);
		historyView.setText(getString(R.string.menu_buy_history));
		historyView.setTextColor(getResources().getColorStateList(R.drawable.textview_status));
		historyView.setPadding(DisplayUtil.dpToPx(this, 15), 0, DisplayUtil.dpToPx(this, 15), 0);
		historyView.setGravity(Gravity.CENTER);
		// The view is created without an id, so onViewClick recognises it by comparing against
		// this field.
		historyView.setOnClickListener(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rootLayout.addView(historyView, params);
	}
	
	/**
	 * 显示价格方案
	 */
	private void showPriceSchemes(PageRange[] schemes) {
		// schemes is AppConfig.safePayItems as parsed by RealnameApi.keepServiceInfo. Only three buttons
		// exist: schemes[0] is never shown, and schemes[1] to schemes[3] fill buttons 1 to 3.
		SpannableString[] highText = new SpannableString[3];
		// With safePayItems of length 4, i runs from 0 to 2 and fills all three entries. A shorter
		// array leaves the later entries null, and those buttons receive null text.
		for (int i = 0; i < schemes.length - 1; i++) {
			// The text is the count, '次', a newline and then the formatted amount in full-width
			// parentheses. For example, count 100 gives "100次\n（" followed by formatAmount of the
			// price and "元）".
			highText[i] = new SpannableString(schemes[i + 1].first + "次\n（" + StringUtil.formatAmount(schemes[i + 1].second) + "元）");
			// Span offsets follow the count's digits. With first = 100, indices 0–3 cover "100"
			// (23dp, bold) and indices 3–8 start at "次" (14dp).
			int digits = String.valueOf(schemes[i + 1].first).length();
			highText[i].setSpan(new AbsoluteSizeSpan(23, true), 0, digits, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// digits + 5 covers '次', the newline, '（' and the first two characters of the
			// formatted amount. Everything after that keeps the button's own text size.
			highText[i].setSpan(new AbsoluteSizeSpan(14, true), digits, digits + 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			highText[i].setSpan(new StyleSpan(Typeface.BOLD), 0, digits, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		((RadioButton) findViewById(R.id.btn_safepay_scheme1)).setText(highText[0]);
		((RadioButton) findViewById(R.id.btn_safepay_scheme2)).setText(highText[1]);
		((RadioButton) findViewById(R.id.btn_safepay_scheme3)).setText(highText[2]);
	}
	
	
	/**
	 * The plan sent is whatever AppConfig.loginStatus holds at that moment. If no radio button was
	 * checked on this screen, the value left there earlier is passed on.
	 */
	@Override
	protected void onViewClick(View view) {
		if (view.getId() == R.id.btn_next) {
			PayActivity.start(this, AppConfig.loginStatus);
		} else if (view == historyView) {
			startActivity(new Intent(this, BuyRecordActivity.class));
		}
	}

	/**
	 * Maps the three radio ids to plans 1 to 3 in the shared static field. Any other id leaves the
	 * field unchanged.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.btn_safepay_scheme1) {
			AppConfig.loginStatus = 1;
		} else if (checkedId == R.id.btn_safepay_scheme2) {
			AppConfig.loginStatus = 2;
		} else if (checkedId == R.id.btn_safepay_scheme3) {
			AppConfig.loginStatus = 3;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safepay_buy);
		setTitleText(getString(R.string.title_activity_safepay_buy));
		
		findViewById(R.id.btn_next).setOnClickListener(this);
		((RadioGroup) findViewById(R.id.rg_safepay_scheme)).setOnCheckedChangeListener(this);
		// This runs after setContentView because it looks up title_layout in the inflated layout.
		addHistoryButton();
		
		// 显示价格方案: every path here (also MessageVerifyActivity's prompt) queries them anew,
		// with the total count that PayRequestActivity checks a purchase against.
		RealnameApi.queryRealnameService(this, new ResponseCallback() {
			@Override
			public void onSuccess(String msg, JSONObject jsonResult) {
				// Storing comes first because showPriceSchemes reads AppConfig.safePayItems rather
				// than the response itself.
				RealnameApi.keepServiceInfo(jsonResult);
				showPriceSchemes(AppConfig.safePayItems);
			}
		});
	}
	
}
