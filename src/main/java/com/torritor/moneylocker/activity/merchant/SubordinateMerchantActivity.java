/*
 * Lists the current merchant's recommended merchants in two collapsible groups, level 1 and level
 * 2. onCreate binds the views and sets up a list adapter whose rows show a name plus a VIP icon,
 * then posts a recommend_mch_qry request. The success callback parses the records into
 * SubordinateMerchant objects, sorts them into the two group lists, and totals each group's VIP
 * count and profit. Both groups share one ListView: expanding a group hands that group's list to
 * the adapter and shows its VIP summary, while collapsing hands it an empty list. onViewClick
 * keeps at most one group open.
 */
package com.torritor.moneylocker.activity.merchant;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.helper.GenericListAdapter;
import com.torritor.moneylocker.helper.ItemViewHolder;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 下属商户界面
 */
public class SubordinateMerchantActivity extends BaseActivity {

	private RelativeLayout agentMerchantLayout;
	private TextView agentMerchantCount;
	private TextView agentVipCount;
	private TextView agentVipMoney;

	private RelativeLayout level1MerchantLayout;
	private RelativeLayout level2MerchantLayout;
	private TextView level1Count;
	private TextView level2Count;
	private TextView vipCount;
	private TextView vipMoney;
	private ImageView level1Icon;
	private ImageView level2Icon;
	private View level1View;
	private View level2View;
	private ListView merchantListView;
	private LinearLayout vipInfoLayout;

	/**
	 * Filled only by the query callback. VIP merchants are inserted at index 0 and the others are
	 * appended, so VIPs lead the list.
	 */
	private List<SubordinateMerchant> level1Merchants = new ArrayList<>();// 一级
																			// 下属商户
	private List<SubordinateMerchant> level2Merchants = new ArrayList<>();// 二级
																			// 下属商户
	private GenericListAdapter<SubordinateMerchant> merchantAdapter;

	private boolean level1Expanded = false;// 是否展开一级商户
	private boolean level2Expanded = false;// 是否展开二级商户

	/**
	 * Per-group VIP totals accumulated in the query callback and shown by the expand methods.
	 * Profit keeps the server's units and is divided by 100 only for display.
	 */
	private int level1VipCount = 0;// 一级VIP数
	private long level1VipProfit = 0;// 一级VIP收益
	private int level2VipCount = 0;
	private long level2VipProfit = 0;

	// 初始化控件
	private void initViews() {

		agentMerchantLayout = (RelativeLayout) findViewById(R.id.agentMerchantLayout);
		agentMerchantCount = (TextView) findViewById(R.id.agentMerchantCount);
		agentVipCount = (TextView) findViewById(R.id.agentVipCount);
		agentVipMoney = (TextView) findViewById(R.id.agentVipMoney);

		// The agent summary row is hidden here, and nothing in this class shows it again.
		agentMerchantLayout.setVisibility(View.GONE);

		level1MerchantLayout = (RelativeLayout) findViewById(R.id.level1MerchantLayout);
		level2MerchantLayout = (RelativeLayout) findViewById(R.id.level2MerchantLayout);
		level1MerchantLayout.setOnClickListener(this);
		level2MerchantLayout.setOnClickListener(this);

		level1Count = (TextView) findViewById(R.id.level1Count);
		level2Count = (TextView) findViewById(R.id.level2Count);
		vipCount = (TextView) findViewById(R.id.vipCount);
		vipMoney = (TextView) findViewById(R.id.vipMoney);

		level1Icon = (ImageView) findViewById(R.id.level1Icon);
		level2Icon = (ImageView) findViewById(R.id.level2Icon);
		level1View = findViewById(R.id.level1View);
		level2View = findViewById(R.id.level2View);
		// Both group bodies and the VIP summary start hidden, matching both expanded flags being
		// false.
		level1View.setVisibility(View.GONE);
		level2View.setVisibility(View.GONE);

		merchantListView = (ListView) findViewById(R.id.listView);
		vipInfoLayout = (LinearLayout) findViewById(R.id.vipInfoLayout);
		vipInfoLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the level 1 body and the shared VIP summary, then points the shared adapter at
	 * level1Merchants. For example, 2 VIPs with profits 150 and 250 display "2家" and 400 / 100d =
	 * "4.0元".
	 */
	private void expandLevel1() {
		level1Icon.setImageResource(R.mipmap.arrow_down);
		level1View.setVisibility(View.VISIBLE);
		vipInfoLayout.setVisibility(View.VISIBLE);
		vipCount.setText(level1VipCount + "家");
		vipMoney.setText(level1VipProfit / 100d + "元");
		merchantAdapter.setItems(level1Merchants);
		merchantAdapter.notifyDataSetChanged();
	}

	/**
	 * Collapsing empties the shared list and hides the VIP summary, which the other group also
	 * uses. Callers must therefore collapse one group before expanding the other, never after.
	 */
	private void collapseLevel1() {
		level1Icon.setImageResource(R.mipmap.arrow_right);
		level1View.setVisibility(View.GONE);
		vipInfoLayout.setVisibility(View.GONE);
		merchantAdapter.setItems(new ArrayList<SubordinateMerchant>());
		merchantAdapter.notifyDataSetChanged();
	}

	private void expandLevel2() {
		level2Icon.setImageResource(R.mipmap.arrow_down);
		level2View.setVisibility(View.VISIBLE);
		vipInfoLayout.setVisibility(View.VISIBLE);
		vipCount.setText(level2VipCount + "家");
		vipMoney.setText(level2VipProfit / 100d + "元");
		merchantAdapter.setItems(level2Merchants);
		merchantAdapter.notifyDataSetChanged();
	}

	private void collapseLevel2() {
		level2Icon.setImageResource(R.mipmap.arrow_right);
		level2View.setVisibility(View.GONE);
		vipInfoLayout.setVisibility(View.GONE);
		merchantAdapter.setItems(new ArrayList<SubordinateMerchant>());
		merchantAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onViewClick(View v) {
		// In each expand branch the other group is collapsed first, because collapsing clears the
		// adapter and hides the VIP summary; the reverse order would blank what was just expanded.
		// Both flags are updated so a later click on either header sees the real state.
		switch (v.getId()) {
		case R.id.level1MerchantLayout:
			if (level1Expanded) {
				collapseLevel1();
				level1Expanded = false;
			} else {
				collapseLevel2();
				expandLevel1();
				level1Expanded = true;
				level2Expanded = false;
			}
			break;
		case R.id.level2MerchantLayout:
			if (level2Expanded) {
				collapseLevel2();
				level2Expanded = false;
			} else {
				collapseLevel1();
				expandLevel2();
				level2Expanded = true;
				level1Expanded = false;
			}
			break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subordinate_merchant_layout);
		setTitleText("我的推荐商户");
		initViews();

		// Rows use GenericListAdapter's holder pattern: initView finds a row's views once, and
		// bindData fills them for each merchant.
		merchantAdapter = new GenericListAdapter<SubordinateMerchant>(this) {
			@Override
			public int getLayoutRes() {
				return R.layout.subordinate_merchant_listview_item;
			}

			@Override
			public ItemViewHolder createHolder() {
				return new ItemViewHolder<SubordinateMerchant>() {
					TextView nameView;
					ImageView vipIcon;

					@Override
					public void initView(View convertView) {
						nameView = (TextView) convertView.findViewById(R.id.merchantName);
						vipIcon = (ImageView) convertView.findViewById(R.id.vip_iv);
					}

					@Override
					public void bindData(SubordinateMerchant item) {
						nameView.setText(item.getMch_name());
						// The else branch hides the icon explicitly, so a reused row view does not
						// keep the icon from a previous VIP item.
						if (item.getMch_level() == 1) {
							vipIcon.setVisibility(View.VISIBLE);
						} else
							vipIcon.setVisibility(View.GONE);
					}
				};
			}
		};
		merchantListView.setAdapter(merchantAdapter);

		// 查询下属商户
		HttpManager.postJson(this).setTo("qg_user").setAction("recommend_mch_qry")
				.putData("mch_id", AppConfig.currentAccount.getMch_id()).showLoading(true).build()
				.execute(new ResponseCallback() {
					@Override
					public void onSuccess(String result, JSONObject data) {
						// The records field is read as JSON text and parsed again with the shared
						// objectMapper. A blank value or the literal "null" skips parsing, leaving
						// both groups empty and both counts at their layout defaults.
						String records = data.optString("records");
						if (StringUtil.isNotBlank(records) && !"null".equalsIgnoreCase(records)) {
							try {
								SubordinateMerchant[] merchants = AppConfig.objectMapper.readValue(records,
										SubordinateMerchant[].class);
								// Example: level 1 records VIP A, plain B and VIP C arrive in that
								// order, giving level1Merchants [C, A, B] and level1VipCount 2.
								// Records with any other level are dropped. The lists are appended
								// to and never cleared; the query is issued once, from onCreate.
								for (SubordinateMerchant merchant : merchants) {
									if (1 == (merchant.getLevel())) {
										if (1 == merchant.getMch_level()) {
											level1VipCount++;
											level1VipProfit += merchant.getProfit_amount();
											level1Merchants.add(0, merchant);
										} else
											level1Merchants.add(merchant);
									} else if (2 == merchant.getLevel()) {
										if (1 == merchant.getMch_level()) {
											level2VipCount++;
											level2VipProfit += merchant.getProfit_amount();
											level2Merchants.add(0, merchant);
										} else
											level2Merchants.add(merchant);
									}
								}
								// Counts cover every merchant in the group, VIP or not. If
								// readValue throws, the catch is reached before any merchant is
								// added.
								level1Count.setText(level1Merchants.size() + "");
								level2Count.setText(level2Merchants.size() + "");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
}
