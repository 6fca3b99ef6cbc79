/*
 * Shows a merchant's settlement fee rates in two collapsible sections, a transfer section and a
 * floor section, each holding the same set of per-channel rate fields. onCreate binds the views
 * and hides the floor section header for agent type "0". It then posts a settle_feeinfo query and
 * opens the transfer section first. The query's success callback turns the two returned record
 * arrays into maps keyed by fee_type through parseFeeRates and writes them into the matching text
 * views. onViewClick toggles the sections so that at most one body is open at a time, as tracked
 * by floorExpanded and transferExpanded.
 */
package com.torritor.moneylocker.activity.merchant;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人结算费率说明界面
 */
public class SettlementDescriptionActivity extends BaseActivity {

	private LinearLayout transferRateLayout;// 上缴费率layout
	private LinearLayout floorRateLayout;// 保底费率layout
	/**
	 * Bodies of the two sections. Their visibility is changed only by the show and hide methods,
	 * always together with the matching arrow image and expanded flag.
	 */
	private LinearLayout floorRate;
	private LinearLayout transferRate;
	private ImageView floorArrow;
	private ImageView transferArrow;
	private boolean floorExpanded = false;// 保底费率是否展开
	private boolean transferExpanded = false;// 上缴费率是否展开

	/**
	 * 保底费率
	 */
	private TextView floorWxT1Rate;// 微信T1
	private TextView floorWxD0Rate;// 微信D0
	private TextView floorZfbT1Rate;// 支付宝T1
	private TextView floorZfbD0Rate;// 支付宝D0
	private TextView floorTfbT1Rate;
	private TextView floorTfbD0Rate;
	private TextView floorQqT1Rate;//QQT1
	private TextView floorQqD0Rate;//QQD0

	/**
	 * 上缴费率
	 */
	private TextView transferWxT1Rate;
	private TextView transferWxD0Rate;
	private TextView transferZfbT1Rate;
	private TextView transferZfbD0Rate;
	private TextView transferTfbT1Rate;
	private TextView transferTfbD0Rate;
	private TextView transferQqT1Rate;
	private TextView transferQqD0Rate;

	/**
	 * Builds a fee_type to display-rate map from records that hold fee_type and fee_rate strings.
	 * fee_rate is parsed as an integer and divided by 100, so "60" becomes "0.6" and "125" becomes
	 * "1.25". A record whose rate doesn't parse is logged and skipped. A later record with the
	 * same fee_type replaces an earlier one. A null array yields an empty map, so every lookup in
	 * the caller then returns null.
	 */
	private Map<String, String> parseFeeRates(JSONArray jsonArray) {
		Map<String, String> map = new HashMap<>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				try {
					int rate = Integer.parseInt(jsonObject.optString("fee_rate"));
					map.put(jsonObject.optString("fee_type"), rate / 100.0 + "");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * 显示保底费率
	 */
	private void showFloorRate() {
		// Each show and hide method sets the flag, the arrow and the body visibility in one place,
		// so onViewClick can rely on the flag matching what is on screen.
		floorExpanded = true;
		floorArrow.setImageResource(R.mipmap.arrow_down2);
		floorRate.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏保底费率
	 */
	private void hideFloorRate() {
		floorExpanded = false;
		floorArrow.setImageResource(R.mipmap.arrow_up2);
		floorRate.setVisibility(View.GONE);
	}

	/**
	 * 显示上缴费率
	 */
	private void showTransferRate() {
		transferExpanded = true;
		transferArrow.setImageResource(R.mipmap.arrow_down2);
		transferRate.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏上缴费率
	 */
	private void hideTransferRate() {
		transferExpanded = false;
		transferArrow.setImageResource(R.mipmap.arrow_up2);
		transferRate.setVisibility(View.GONE);
	}

	@Override
	protected void onViewClick(View v) {
		// Clicking an expanded header only collapses it. Clicking a collapsed header also
		// collapses the other section, so at most one body is ever visible.
		switch (v.getId()) {
		case R.id.floorRateLayout:
			if (floorExpanded)
				hideFloorRate();
			else {
				hideTransferRate();// 展开一个之前先收起另一个
				showFloorRate();
			}
			break;
		case R.id.transferRateLayout:
			if (transferExpanded)
				hideTransferRate();
			else {
				hideFloorRate();// 展开一个之前先收起另一个
				showTransferRate();
			}
			break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settlement_description_layout);
		setTitleText("个人结算费率");

		floorRateLayout = (LinearLayout) findViewById(R.id.floorRateLayout);
		transferRateLayout = (LinearLayout) findViewById(R.id.transferRateLayout);
		floorRate = (LinearLayout) findViewById(R.id.floorRate);
		transferRate = (LinearLayout) findViewById(R.id.transferRate);
		floorArrow = (ImageView) findViewById(R.id.iv1);
		transferArrow = (ImageView) findViewById(R.id.iv2);
		transferRateLayout.setOnClickListener(this);
		floorRateLayout.setOnClickListener(this);

		// Both section bodies contain children with the same ids, so each lookup is scoped to its
		// own container to get that section's text view. An activity-wide findViewById would find
		// only one of the duplicates.
		transferWxT1Rate = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_wx_t1);
		transferWxD0Rate = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_wx_d0);
		transferZfbT1Rate = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_zfb_t1);
		transferZfbD0Rate = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_zfb_d0);
		transferTfbT1Rate = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_tfb_t1);
		transferTfbD0Rate = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_tfb_d0);
		transferQqT1Rate = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_qq_t1);
		transferQqD0Rate = (TextView) findViewById(R.id.transferRate).findViewById(R.id.rate_qq_d0);

		floorWxT1Rate = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_wx_t1);
		floorWxD0Rate = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_wx_d0);
		floorZfbT1Rate = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_zfb_t1);
		floorZfbD0Rate = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_zfb_d0);
		floorTfbT1Rate = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_tfb_t1);
		floorTfbD0Rate = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_tfb_d0);
		floorQqT1Rate = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_qq_t1);
		floorQqD0Rate = (TextView) findViewById(R.id.floorRate).findViewById(R.id.rate_qq_d0);

		// 代理类型为"0"时隐藏保底费率
		if ("0".equals(AppConfig.currentAccount.getAgentType())) {
			floorRateLayout.setVisibility(View.GONE);
		}

		// 查询商户费率
		HttpManager.postJson(this).setTo("qg_user").setAction("settle_feeinfo")
				.putData("mch_id", AppConfig.currentAccount.getMch_id()).build().execute(new ResponseCallback() {
					@Override
					public void onSuccess(String result, JSONObject data) {
						// Runs once the query succeeds, normally after onCreate has already opened
						// the transfer section, so the values appear only when the response
						// arrives. Keys "0" and "2" fill the Wx T1 and D0 fields, "1" and "3" fill
						// Zfb T1 and D0, "4"/"5" fill Tfb and "6"/"7" fill Qq. A key absent from
						// the response passes null to setText.
						JSONArray transferRates = data.optJSONArray("trade_fee_records");
						Map<String, String> map1 = parseFeeRates(transferRates);
						transferWxT1Rate.setText(map1.get("0"));
						transferWxD0Rate.setText(map1.get("2"));
						transferZfbT1Rate.setText(map1.get("1"));
						transferZfbD0Rate.setText(map1.get("3"));
						transferTfbT1Rate.setText(map1.get("4"));
						transferTfbD0Rate.setText(map1.get("5"));
						transferQqT1Rate.setText(map1.get("6"));
						transferQqD0Rate.setText(map1.get("7"));
						// agent_fee_records fills the floor section the same way, even when its
						// header was hidden for agent type "0".
						JSONArray floorRates = data.optJSONArray("agent_fee_records");
						Map<String, String> map2 = parseFeeRates(floorRates);
						floorWxT1Rate.setText(map2.get("0"));
						floorWxD0Rate.setText(map2.get("2"));
						floorZfbT1Rate.setText(map2.get("1"));
						floorZfbD0Rate.setText(map2.get("3"));
						floorTfbT1Rate.setText(map2.get("4"));
						floorTfbD0Rate.setText(map2.get("5"));
						floorQqT1Rate.setText(map2.get("6"));
						floorQqD0Rate.setText(map2.get("7"));
					}
				});

		// 默认显示上缴费率
		showTransferRate();
	}
}
