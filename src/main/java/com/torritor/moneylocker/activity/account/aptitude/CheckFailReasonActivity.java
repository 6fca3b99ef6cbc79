/*
 * Shows the "reason" string from the starting intent in tv_reason, under a fixed title. It handles
 * no clicks.
 */
package com.torritor.moneylocker.activity.account.aptitude;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

public class CheckFailReasonActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_fail_reason);
        setTitleText("未审核通过详情");

        // getStringExtra returns null when the starter put no reason.
        String reason=getIntent().getStringExtra("reason");
        ((TextView)findViewById(R.id.tv_reason)).setText(reason);
    }

    @Override
    protected void onViewClick(View view){

    }
}
