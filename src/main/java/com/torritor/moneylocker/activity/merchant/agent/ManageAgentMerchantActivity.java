/*
 * Shows the agent merchant management menu. onCreate inflates the layout, sets the title and
 * registers the activity as click listener for three rows, and onViewClick routes each row's click
 * to its screen. The upgrade and partition rows open their screens directly, while the query row
 * opens the shared merchant query screen with a type extra of 2.
 */
package com.torritor.moneylocker.activity.merchant.agent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.QueryMerchantActivity;
import com.torritor.moneylocker.base.BaseActivity;

//代理商商户管理
public class ManageAgentMerchantActivity extends BaseActivity {
    @Override
    protected void onViewClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.upgradeAgentMerchantLayout:   //代理升级
                startActivity(new Intent(this, UpgradeAgentMerchantActivity.class));
                break;
            case R.id.partitionAgentMerchantLayout: //下级代理划拨
                startActivity(new Intent(this, PartitionAgentMerchantActivity.class));
                break;
            case R.id.queryAgentMerchantLayout:     //下级代理商查询
                intent = new Intent(this, QueryMerchantActivity.class);
                // The partition screen's agent picker opens this same query screen with type 1, so
                // this value is what tells the two uses apart.
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_agent_merchant_layout);
        setTitleText("代理商户管理");

        // Each row must be registered here; a row left out would never reach its case in
        // onViewClick.
        findViewById(R.id.upgradeAgentMerchantLayout).setOnClickListener(this);
        findViewById(R.id.partitionAgentMerchantLayout).setOnClickListener(this);
        findViewById(R.id.queryAgentMerchantLayout).setOnClickListener(this);
    }
}
