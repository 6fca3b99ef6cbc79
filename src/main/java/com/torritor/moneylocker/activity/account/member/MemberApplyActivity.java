/*
 * Screen for applying to become a VIP member. The confirm button branches on
 * AppConfig.offlineMode: when it is set, the button opens PayRequestActivity with argument 1.
 * Otherwise it opens TwoCodePayDialogActivity with argument 1, but only once the agreement
 * checkbox is ticked. The agreement text opens a web page in H5Activity, and any other click opens
 * SettlementDescription2Activity with type 2. onResume checks offline mode again each time the
 * screen returns to the front.
 */
package com.torritor.moneylocker.activity.account.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.H5Activity;
import com.torritor.moneylocker.activity.merchant.SettlementDescription2Activity;
import com.torritor.moneylocker.activity.twocodepay.PayRequestActivity;
import com.torritor.moneylocker.activity.twocodepay.TwoCodePayDialogActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.ToastUtil;

public class MemberApplyActivity extends BaseActivity {
    private Button applyButton;
    private CheckBox agreementCheck;
    private TextView agreementText;

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_comfirm :
                // Offline mode skips the agreement check entirely and goes straight to the payment
                // request screen.
                if (AppConfig.offlineMode) {
                    PayRequestActivity.start(this, 1);
                }
                else {
                    // The checkbox is read only at click time; if it is unticked, a toast is shown
                    // and no screen is started.
                    if (agreementCheck.isChecked()) {
                        TwoCodePayDialogActivity.start(this, 1);
                    } else {
                        ToastUtil.showToast(this, "请先阅读并同意VIP会员升级协议");
                    }
                }
                break;

            case R.id.agreement_tv2 :
                Intent h5Intent = new Intent(this, H5Activity.class);
                h5Intent.putExtra("title", "VIP升级协议");
                h5Intent.putExtra("page", "http://h5.merchant.example/registe/vip_protocol.html");
                startActivity(h5Intent);
                break;

            default: // the title button: the VIP member rates
                startActivity(new Intent(this, SettlementDescription2Activity.class).putExtra("type", 2));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_apply);

        setTitleText(getString(R.string.title_activity_member_apply));
        addTitleButton(new TextView(this), "VIP会员费率", R.color.white1);

        applyButton = (Button)findViewById(R.id.btn_comfirm);
        applyButton.setOnClickListener(this);

        // No click listener is set on the checkbox, so it never reaches onViewClick; its state
        // matters only when confirm is pressed.
        agreementCheck = (CheckBox)findViewById(R.id.agreement_ck);

        agreementText = (TextView)findViewById(R.id.agreement_tv2);
        agreementText.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not just once, so the label follows the current flag; nothing here
        // sets the label back when the flag is cleared.
        if (AppConfig.offlineMode) {
            applyButton.setText("已完成支付");
        }
    }
}
