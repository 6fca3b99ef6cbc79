/*
 * Lets the merchant set the default fee rates for codes not yet issued, across four payment
 * channels with a T+1 and a D0 rate each. onCreate sends two independent requests: one fills each
 * row's icon, label and current rate, the other sets each row's minimum from the agent's
 * settlement rates, and either may finish first. Pressing next parses and converts every rate,
 * then sends all eight together as fee_records; the screen closes once the success dialog is
 * dismissed. Each row is tied to a fixed settlement type code, used the same way for reading and
 * writing.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.FeeRateParser;
import com.torritor.moneylocker.activity.merchant.SettlementRate;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.view.MessageDialog;
import com.torritor.moneylocker.view.RateSettingItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置二维码费率
 *
 */
public class QrCodeRateSettingActivity extends BaseActivity {

	
	/**
	 * Type code per row: wxT1 0, wxD0 2, zfbT1 1, zfbD0 3, tfbT1 4, tfbD0 5, qqT1 6, qqD0 7.
	 */
	private RateSettingItemView wxT1Item ;
	private RateSettingItemView wxD0Item ;
	private RateSettingItemView zfbT1Item ;
	private RateSettingItemView zfbD0Item ;
	private RateSettingItemView tfbT1Item ;
	private RateSettingItemView tfbD0Item ;
	private RateSettingItemView qqT1Item ;
	private RateSettingItemView qqD0Item ;

	private Button nextButton ;


	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
			case R.id.next:{

				double wxT1Rate ;
				double wxD0Rate ;
				double zfbT1Rate ;
				double zfbD0Rate ;
				double tfbT1Rate ;
				double tfbD0Rate ;
				double qqT1Rate ;
				double qqD0Rate ;

				SettlementRate t1 ;
				SettlementRate d0 ;
				SettlementRate zT1 ;
				SettlementRate zD0 ;
				SettlementRate tT1 ;
				SettlementRate tD0 ;
				SettlementRate qT1 ;
				SettlementRate qD0 ;

				// Rates are typed as percentages and sent as integer hundredths, rounded, so 0.5
				// becomes 50 and 0.29 becomes 29.
				try{
					// Parsing stops at the first unreadable field, so one bad entry sends nothing
					// and only shows the toast.
					wxT1Rate = Double.parseDouble(wxT1Item.getRate());
					t1 = new SettlementRate("0",""+Math.round(wxT1Rate*100));
					wxD0Rate = Double.parseDouble(wxD0Item.getRate());
					d0 = new SettlementRate("2",""+Math.round(wxD0Rate*100));
					zfbT1Rate = Double.parseDouble(zfbT1Item.getRate());
					zT1 = new SettlementRate("1",""+Math.round(zfbT1Rate*100));
					zfbD0Rate = Double.parseDouble(zfbD0Item.getRate());
					zD0 = new SettlementRate("3",""+Math.round(zfbD0Rate*100));
					tfbT1Rate = Double.parseDouble(tfbT1Item.getRate());
					tT1 = new SettlementRate("4",""+Math.round(tfbT1Rate*100));
					tfbD0Rate = Double.parseDouble(tfbD0Item.getRate());
					tD0 = new SettlementRate("5",""+Math.round(tfbD0Rate*100));
					qqT1Rate = Double.parseDouble(qqT1Item.getRate());
					qT1 = new SettlementRate("6",""+Math.round(qqT1Rate*100));
					qqD0Rate = Double.parseDouble(qqD0Item.getRate());
					qD0 = new SettlementRate("7",""+Math.round(qqD0Rate*100));
				}catch(NumberFormatException e){
					ToastUtil.showToast(this, "费率设置错误");
					return ;
				}

				// The list follows the on-screen row order, not the type codes; each entry carries
				// its own code.
				List<SettlementRate> settlementRateList = new ArrayList<>();
				settlementRateList.add(t1);
				settlementRateList.add(d0);
				settlementRateList.add(zT1);
				settlementRateList.add(zD0);
				settlementRateList.add(tT1);
				settlementRateList.add(tD0);
				settlementRateList.add(qT1);
				settlementRateList.add(qD0);

				HttpManager.postJson(this).setTo("qg_user")
				.setAction("unassigned_code_set").showLoading(true)
				.putData("mch_id", AppConfig.currentAccount.getMch_id())
				.putData("fee_records",settlementRateList)
				.build().execute(new ResponseCallback(){

					@Override
					public void onSuccess(String message, JSONObject data) {
						final MessageDialog dialog = new MessageDialog(QrCodeRateSettingActivity.this);
						dialog.setMessage("默认费率设置成功");
						dialog.showDelayed(3000L);
						// Finishing is tied to the dismiss event, so the screen stays open until
						// the confirmation dialog goes away.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
					}});

			}break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_rate_setting_layout);
		setTitleText("未出库二维码设置");

		wxT1Item = (RateSettingItemView) findViewById(R.id.wx_t1);
		wxD0Item = (RateSettingItemView) findViewById(R.id.wx_d0);
		zfbT1Item = (RateSettingItemView) findViewById(R.id.zfb_t1);
		zfbD0Item = (RateSettingItemView) findViewById(R.id.zfb_d0);
		tfbT1Item = (RateSettingItemView) findViewById(R.id.tfb_t1);
		tfbD0Item = (RateSettingItemView) findViewById(R.id.tfb_d0);
		qqT1Item = (RateSettingItemView) findViewById(R.id.qq_t1);
		qqD0Item = (RateSettingItemView) findViewById(R.id.qq_d0);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		// Fills each row's icon, label and current default rate; until this reply arrives the rows
		// show only what the layout itself provides.
		HttpManager.postJson(this).setTo("qg_user")
				.setAction("default_term_fee_query")
				.putData("mch_id",AppConfig.currentAccount.getMch_id())
				.build().execute(new ResponseCallback(){

			@Override
			public void onSuccess(String message, JSONObject data) {
				// Stored rates are integer hundredths of a percent; dividing by 100.0 turns 50
				// into 0.5 for display, the inverse of the conversion done on submit.
				Map<String,String> feeRates = FeeRateParser.parseFeeRates(data.optString("fee_info"));
				wxT1Item.setIcon(R.mipmap.icon_wxpay);
				wxT1Item.setExplain("T+1费率（%）：");
				wxT1Item.setRate(""+(Integer.parseInt(feeRates.get("0"))/100.0));

				wxD0Item.setIcon(R.mipmap.icon_wxpay);
				wxD0Item.setExplain("D0费率（%）：");

				wxD0Item.setRate(""+(Integer.parseInt(feeRates.get("2"))/100.0));

				zfbT1Item.setIcon(R.mipmap.icon_zfb);
				zfbT1Item.setExplain("T+1费率（%）：");
				zfbT1Item.setRate(""+(Integer.parseInt(feeRates.get("1"))/100.0));

				zfbD0Item.setIcon(R.mipmap.icon_zfb);
				zfbD0Item.setExplain("D0费率（%）：");
				zfbD0Item.setRate(""+(Integer.parseInt(feeRates.get("3"))/100.0));

				tfbT1Item.setIcon(R.mipmap.icon_tfb);
				tfbT1Item.setExplain("T+1费率（%）：");
				tfbT1Item.setRate(""+(Integer.parseInt(feeRates.get("4"))/100.0));

				tfbD0Item.setIcon(R.mipmap.icon_tfb);
				tfbD0Item.setExplain("D0费率（%）：");
				tfbD0Item.setRate(""+(Integer.parseInt(feeRates.get("5"))/100.0));

				qqT1Item.setIcon(R.mipmap.receive_qq_icon);
				qqT1Item.setExplain("T+1费率（%）：");
				qqT1Item.setRate(""+(Integer.parseInt(feeRates.get("6"))/100.0));

				qqD0Item.setIcon(R.mipmap.receive_qq_icon);
				qqD0Item.setExplain("D0费率（%）：");
				qqD0Item.setRate(""+(Integer.parseInt(feeRates.get("7"))/100.0));

			}
			@Override
			public void onFailure(int respCode, String message, JSONObject resp) {
				super.onFailure(respCode, message, resp);
			}
		});


		// Runs alongside the query above and only sets minimums, so the order in which the two
		// replies arrive does not change the rates shown.
		HttpManager.postJson(this).setTo("qg_user")
				.setAction("settle_feeinfo").putData("mch_id",AppConfig.currentAccount.getMch_id())
				.build().execute(new ResponseCallback(){
			@Override
			public void onSuccess(String message, JSONObject data) {
				// These values are handed to setMin as strings, without the division by 100
				// applied to the default rates above.
				Map<String,String> feeRates = FeeRateParser.parseFeeRates(data.optString("agent_fee_records"),true);

				wxT1Item.setMin(feeRates.get("0"));
				wxD0Item.setMin(feeRates.get("2"));
				zfbT1Item.setMin(feeRates.get("1"));
				zfbD0Item.setMin(feeRates.get("3"));
				tfbT1Item.setMin(feeRates.get("4"));
				tfbD0Item.setMin(feeRates.get("5"));
				qqT1Item.setMin(feeRates.get("6"));
				qqD0Item.setMin(feeRates.get("7"));
			}
		});


	}


}
