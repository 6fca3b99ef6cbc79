/*
 * Shows the logged-in merchant's basic profile and lets two fields, short name and main category,
 * be edited in place. onCreate binds the views and loads the merchant through MerchantInfoLoader.
 * The result fills the screen with the owner's name, ID number and mobile partly masked, then
 * reveals the two edit buttons. Each edit button's text doubles as its state: "modify" unlocks the
 * field, "save" checks it is not blank and sends it through submitModify. A successful save locks
 * the field again and marks the loader for refresh. Taps on the address and certificate rows open
 * their own screens.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.aptitude.UploadImageActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.Merchant;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.KeyboardUtil;
import com.torritor.moneylocker.util.PrefsStore;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.util.ToastUtil;

import org.json.JSONObject;

public class MerchantInfoActivity extends BaseActivity {

    private TextView modifyTypeButton;
    private TextView merchantTypeView;
    private TextView merchantNumView;
    private TextView ownerMobileView;
    private TextView licenseView;

    private EditText merchantNameInput;
    private EditText merchantTypeInput;

    private TextView ownerNameView;
    private TextView ownerCertIdView;
    private TextView agentNameView;
    private TextView agentMobileView;

    private LinearLayout addressLayout;
    private LinearLayout certificateLayout;
    private LinearLayout agentNameLayout;
    private LinearLayout agentMobileLayout;
    private LinearLayout licenseLayout;


    private TextView modifyNameButton;

    /**
     * Sends one changed field as key/value in a mchinfo_modify request for the current account.
     * input tells the callback which field and button to reset. Only success is handled here; on
     * failure the field stays enabled with its save label, so the user can retry.
     */
    private void submitModify(final EditText input, final String key, final String value) {
        HttpManager.postJson(MerchantInfoActivity.this)
                .setTo("qg_user").setAction("mchinfo_modify").showLoading(true)
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData(key, value)
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String message, JSONObject data) {
                // Sets the loader's needRefresh flag after the server accepts a change.
                MerchantInfoLoader.needRefresh = true;
                // Ids are compared, not references, to decide which edit pair goes back to
                // read-only with the "modify" label.
                if (input.getId() == merchantNameInput.getId()) {
                    merchantNameInput.setEnabled(false); //改为不可编辑
                    modifyNameButton.setText(getString(R.string.modify));  //按钮改变
                } else if (input.getId() == merchantTypeInput.getId()) {
                    merchantTypeInput.setEnabled(false);
                    modifyTypeButton.setText(getString(R.string.modify));
                }
                // Only the short name is mirrored into the in-memory account and saved through
                // PrefsStore; a category change updates nothing locally.
                if ("mch_abbr".equals(key)) {
                    AppConfig.currentAccount.setMch_name(value);
                    PrefsStore.saveCurrentAccount(MerchantInfoActivity.this);
                }
            }
        });
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.modifyMerchantName:
                // The button label is compared with the same string resources that set it, so the
                // state check works in whatever language those resources load.
                if (getString(R.string.modify).equals(modifyNameButton.getText().toString())) {
                    modifyNameButton.setText(getString(R.string.save));
                    merchantNameInput.setEnabled(true);
                    merchantNameInput.requestFocus();
                    // Puts the cursor after the existing text so typing appends rather than
                    // inserts at the start.
                    merchantNameInput.setSelection(merchantNameInput.getText().toString().length());
                    KeyboardUtil.showKeyboard(this, merchantNameInput);

                } else if (getString(R.string.save).equals(modifyNameButton.getText().toString())) {
                    String merchantName = merchantNameInput.getText().toString();
                    // A blank name shows a toast, and the break leaves the switch early. The
                    // keyboard stays open and nothing is sent.
                    if (StringUtil.isBlank(merchantName)) {
                        ToastUtil.showToast(this, "商户简称不能为空");
                        break;
                    }
                    KeyboardUtil.hideKeyboard(this, merchantNameInput);
                    submitModify(merchantNameInput, "mch_abbr", merchantName);
                }
                break;

            case R.id.modifyType:
                if (getString(R.string.modify).equals(modifyTypeButton.getText().toString())) {
                    modifyTypeButton.setText(getString(R.string.save));
                    merchantTypeInput.setEnabled(true);
                    merchantTypeInput.requestFocus();
                    merchantTypeInput.setSelection(merchantTypeInput.getText().toString().length());
                    KeyboardUtil.showKeyboard(this, merchantTypeInput);
                } else if (getString(R.string.save).equals(modifyTypeButton.getText().toString())) {
                    String type = merchantTypeInput.getText().toString();
                    // Same check as for the name: a blank category is rejected before the keyboard
                    // is hidden or a request is made.
                    if (StringUtil.isBlank(type)) {
                        ToastUtil.showToast(this, "主营类目不能为空");
                        break;
                    }
                    KeyboardUtil.hideKeyboard(this, merchantTypeInput);
                    submitModify(merchantTypeInput, "mch_mcc", type);
                }
                break;

            case R.id.address_layout:
                startActivity(new Intent(this, AddressActivity.class));
                break;

            case R.id.certificate_layout:
                Intent intent = new Intent(this, UploadImageActivity.class);
                // The extra "type"=2 is added only for accounts whose mch_type is 2; other
                // accounts open the upload screen with no type extra.
                if (AppConfig.currentAccount.getMch_type() == 2){
                    intent.putExtra("type",2);
                }
                startActivity(intent);
                break;

        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_info_layout);
        setTitleText("基本信息");

        merchantNameInput = (EditText) findViewById(R.id.merchantName);
        modifyNameButton = (TextView) findViewById(R.id.modifyMerchantName);

        merchantTypeInput = (EditText) findViewById(R.id.type);
        modifyTypeButton = (TextView) findViewById(R.id.modifyType);

        merchantTypeView = (TextView) findViewById(R.id.merchantType);
        merchantNumView = (TextView) findViewById(R.id.merchantNum);
        ownerNameView = (TextView) findViewById(R.id.name);
        ownerCertIdView = (TextView) findViewById(R.id.idNum);
        ownerMobileView = (TextView) findViewById(R.id.mobile);
        licenseView = (TextView) findViewById(R.id.license);
        agentNameView = (TextView) findViewById(R.id.agent_name);
        agentMobileView = (TextView) findViewById(R.id.agent_mobile);

        addressLayout = (LinearLayout) findViewById(R.id.address_layout);
        certificateLayout = (LinearLayout) findViewById(R.id.certificate_layout);
        licenseLayout = (LinearLayout) findViewById(R.id.licenseLayout);

        addressLayout.setOnClickListener(this);
        certificateLayout.setOnClickListener(this);

        agentNameLayout = (LinearLayout) findViewById(R.id.agent_name_layout);
        agentMobileLayout = (LinearLayout) findViewById(R.id.agent_mobile_layout);
        // An agentType of "1" hides both referrer rows. Any other value, including null, leaves
        // them as the layout defines them.
        if ("1".equals(AppConfig.currentAccount.getAgentType())) {
            agentNameLayout.setVisibility(View.GONE);
            agentMobileLayout.setVisibility(View.GONE);
        }
        modifyNameButton.setOnClickListener(this);
        modifyTypeButton.setOnClickListener(this);
        // Both buttons stay hidden until merchant data arrives, so editing cannot start on empty
        // fields. onResult reveals them.
        modifyNameButton.setVisibility(View.INVISIBLE);
        modifyTypeButton.setVisibility(View.INVISIBLE);

        MerchantInfoLoader.loadMerchant(this, new MerchantInfoLoader.MerchantCallback() {
            @Override
            public void onResult(Merchant merchant) {
                merchantNameInput.setText(merchant.getMch_abbr());
                merchantTypeInput.setText(merchant.getMch_mcc());
                merchantNumView.setText(merchant.getMch_id());
                agentNameView.setText(merchant.getReferrer_name());
                agentMobileView.setText(merchant.getReferrer_mobile());
                // mch_type 0 is shown as personal and hides the license row. Every other value is
                // treated as a company and shows the license id.
                if (merchant.getMch_type() == 0) {
                    merchantTypeView.setText("个人型");
                    licenseLayout.setVisibility(View.GONE);
                } else {
                    merchantTypeView.setText("公司型");
                    licenseView.setText(merchant.getLicense_id());
                    licenseLayout.setVisibility(View.VISIBLE);
                }
                String ownerName = merchant.getOwner_name();
                String ownerCertId = merchant.getOwner_cert_id();
                String ownerMobile = merchant.getOwner_mobile();
                try {
                    // Keeps only the last character, so a two-character name becomes "*" plus its
                    // second character. An empty name throws on substring(-1), and the catch shows
                    // the raw value.
                    ownerNameView.setText("*" + ownerName.substring(ownerName.length() - 1));
                } catch (Exception e) {
                    ownerNameView.setText(ownerName);
                }
                try {
                    // Shows the first four and last four characters around "****", e.g.
                    // "ABCD12345678WXYZ" becomes "ABCD****WXYZ". Shorter than four characters
                    // throws, so the catch shows the value unmasked.
                    ownerCertIdView.setText(ownerCertId.substring(0, 4) + "****" + ownerCertId.substring(ownerCertId.length()
                            - 4));
                } catch (Exception e) {
                    ownerCertIdView.setText(ownerCertId);
                }
                try {
                    // Keeps the first three and last four digits, e.g. "12345678901" becomes
                    // "123****8901". Fewer than four characters falls back to the raw value.
                    ownerMobileView.setText(ownerMobile.substring(0, 3) + "****" + ownerMobile.substring(ownerMobile.length
                            () - 4));
                } catch (Exception e) {
                    ownerMobileView.setText(ownerMobile);
                }
                // Revealed only at the end of onResult, so the edit flow always starts from loaded
                // values.
                modifyNameButton.setVisibility(View.VISIBLE);
                modifyTypeButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
