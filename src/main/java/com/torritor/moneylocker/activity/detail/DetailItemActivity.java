/*
 * Shows the fields of one settlement record in a read-only detail screen. Every field arrives as a
 * string extra from the day list's row click.
 */
package com.torritor.moneylocker.activity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

public class DetailItemActivity extends BaseActivity {
    /**
     * No clicks are handled on this screen.
     */
    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_item);
        setTitleText(getString(R.string.title_activity_settle_detail));

        // Each key must match a key that DetailListDayActivity.onItemClick puts. A missing extra
        // returns null, so its text view shows no text.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_order_amount)).setText(intent.getStringExtra("extra_order_amount"));
        ((TextView) findViewById(R.id.tv_pay_type)).setText(intent.getStringExtra("extra_pay_type"));
        ((TextView) findViewById(R.id.tv_order_id)).setText(intent.getStringExtra("extra_order_id"));
        ((TextView) findViewById(R.id.tv_trade_time)).setText(intent.getStringExtra("extra_trade_time"));
        ((TextView) findViewById(R.id.tv_settle_amount)).setText(intent.getStringExtra("extra_settle_amount"));

        ((TextView) findViewById(R.id.tv_transfer_way)).setText(intent.getStringExtra("extra_transfer_way"));
        ((TextView) findViewById(R.id.tv_transfer_status)).setText(intent.getStringExtra("extra_transfer_status"));
        ((TextView) findViewById(R.id.tv_transfer_time)).setText(intent.getStringExtra("extra_transfer_time"));

    }


}
