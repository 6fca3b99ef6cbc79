/*
 * Shows the merchant's stock counts. On creation it sends one stock_query request with the
 * merchant id and writes six fields of the reply into six text views.
 */
package com.torritor.moneylocker.activity.merchant;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;

import org.json.JSONObject;

public class InventoryActivity extends BaseActivity{

    private TextView totalView;
    private TextView leftView;
    private TextView notUsedView;
    private TextView notActivatedView;
    private TextView activatedView;
    private TextView transferView;

    /**
     * No view in this class is given a click listener, so nothing is handled here.
     */
    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_layout);
        setTitleText("我的库存");

        hideDivider();

        totalView = (TextView) findViewById(R.id.total);
        leftView = (TextView) findViewById(R.id.left);
        notUsedView = (TextView) findViewById(R.id.notUsed);
        notActivatedView = (TextView) findViewById(R.id.notActivated);
        activatedView = (TextView) findViewById(R.id.activated);
        transferView = (TextView) findViewById(R.id.transfer);

        // Sent once per creation, and nothing here reloads the counts later. Only onSuccess is
        // overridden, so failures are left to the base callback.
        HttpManager.postJson(this).setTo("qg_user").setAction("stock_query")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build().execute(new ResponseCallback() {

            @Override
            public void onSuccess(String message, JSONObject data) {
                // optString returns an empty string for a missing key, so an absent count blanks
                // its view rather than throwing.
                totalView.setText(data.optString("total"));
                leftView.setText(data.optString("stock_left"));
                notUsedView.setText(data.optString("not_used"));
                notActivatedView.setText(data.optString("not_active_num"));
                activatedView.setText(data.optString("active_num"));
                transferView.setText(data.optString("agent_assign"));

            }
        });

    }
}
