/*
 * Entry menu for the data reports: three tiles open the trade, activation-code and D0 report
 * screens, and accounts whose agent type is "3" see only the trade tile.
 */
package com.torritor.moneylocker.activity.datareport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;

public class DataReportHomeActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_report_home);
        this.setTitleText(getString(R.string.title_activity_data_report_home));

        // The activity is registered as the click listener for all three tiles, and onViewClick
        // below routes each click by view id.
        findViewById(R.id.iv_dr_trade).setOnClickListener(this);
        findViewById(R.id.iv_dr_code).setOnClickListener(this);
        findViewById(R.id.iv_dr_d0_open).setOnClickListener(this);

        // GONE rather than INVISIBLE, so the hidden tiles also take no space in the layout.
        if("3".equals(AppConfig.currentAccount.getAgentType())){
            findViewById(R.id.iv_dr_code).setVisibility(View.GONE);
            findViewById(R.id.iv_dr_d0_open).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onViewClick(View v) {
        // One Intent serves every branch; only a known tile id gives it a target class and starts
        // it, and any other id falls to default and does nothing.
        Intent i = new Intent();
        switch (v.getId()) {
            case R.id.iv_dr_trade:
                i.setClass(this, TradeDataReportActivity.class);
                startActivity(i);
                break;
            case R.id.iv_dr_code:
                i.setClass(this, RegcodeDataReportActivity.class);
                startActivity(i);
                break;
            case R.id.iv_dr_d0_open:
                i.setClass(this, D0DataReportActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
    }
}
