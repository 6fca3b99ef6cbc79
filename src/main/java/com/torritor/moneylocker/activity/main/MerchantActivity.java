/*
 * Merchant-center tab that shows the current merchant's name and opens the info, settlement,
 * inventory and settings screens through BaseActivity's onViewClick dispatch. It reads the
 * logged-in account from the shared AppConfig.currentAccount and hides the inventory row when the
 * account's agent type is "0".
 */
package com.torritor.moneylocker.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.InventoryActivity;
import com.torritor.moneylocker.activity.merchant.MerchantInfoActivity;
import com.torritor.moneylocker.activity.merchant.MerchantSettlementActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;

/**
 * 商户中心界面
 */

public class MerchantActivity extends BaseActivity
{
    @Override
    protected void onViewClick(View v)
    {
        switch (v.getId())
        {
            case R.id.merchant_base_info://商户信息
                startActivity(new Intent(this, MerchantInfoActivity.class));
                break;
            case R.id.merchant_settle_info://商户结算中心
                startActivity(new Intent(this, MerchantSettlementActivity.class));
                break;
            case R.id.inventory://库存管理
                startActivity(new Intent(this, InventoryActivity.class));
                break;
            case R.id.merchant_setting://设置
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant);
        setTitleText(getString(R.string.title_activity_merchant_center));

        TextView mchNameView = (TextView) findViewById(R.id.tv_mch_name);
        mchNameView.setText(AppConfig.currentAccount.getMch_name());

        // The back arrow is hidden because this activity is shown as one of MainTabActivity's
        // tabs.
        ImageView backView = (ImageView) findViewById(R.id.title_back);
        backView.setVisibility(View.GONE);

        findViewById(R.id.merchant_base_info).setOnClickListener(this);
        findViewById(R.id.merchant_settle_info).setOnClickListener(this);
        findViewById(R.id.merchant_setting).setOnClickListener(this);
        findViewById(R.id.inventory).setOnClickListener(this);
        // Only an agent type of exactly "0" hides the row. Because the constant is on the left of
        // equals, a null agent type leaves the row visible without throwing.
        if ("0".equals(AppConfig.currentAccount.getAgentType()))
        {
            findViewById(R.id.inventory).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The name is read again on every resume, so a name changed in AppConfig.currentAccount
        // while another screen was in front shows up on return.
        TextView mchNameView = (TextView) findViewById(R.id.tv_mch_name);
        mchNameView.setText(AppConfig.currentAccount.getMch_name());
    }
}
