/*
 * Collects a personal settlement bank card and owner details, then activates the merchant with
 * them. The area comes from ChoiceAreaActivity through onActivityResult. Tapping next posts
 * user_activate with the trimmed text fields and the picked area. On success, it marks the local
 * account active, flags merchant and settle-card data for refresh, saves the account and moves on
 * to the success screen. A link swaps this form for the company version.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.aptitude.ChoiceAreaActivity;
import com.torritor.moneylocker.activity.account.aptitude.UploadImageActivity;
import com.torritor.moneylocker.activity.account.password.SetSuccessActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.helper.SettleCardLoader;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.util.FormValidator;
import com.torritor.moneylocker.util.PrefsStore;

import org.json.JSONObject;

/**
 * 结算银行卡绑定-个人
 *
 */
public class BindCardActivity extends BaseActivity {

  private EditText nameEdit;
  private EditText idNumEdit;
  private EditText cardNumEdit;
  private EditText mobileEdit;
  private TextView areaView;
  private EditText detailAddressEdit;
  private Button nextButton;

  /**
   * Set only from the ChoiceAreaActivity result, and still null if the user never picks an area.
   */
  private String province, city, county;

  private TextView companyTypeView;

  @Override
  protected void onViewClick(View v) {
    switch (v.getId()) {
      case R.id.area: {
        startActivityForResult(new Intent(this, ChoiceAreaActivity.class), 0);
        break;
      }

      case R.id.type_company: {
        // Starts the company form and finishes this one, so the two forms replace each other
        // instead of stacking on the back stack.
        startActivity(new Intent(this, BindCardForCompanyActivity.class));
        finish();
        break;
      }

      case R.id.next: {
        // Text fields are trimmed before sending; this method applies no other formatting to the
        // card, ID or mobile numbers.
        HttpManager.postJson(this).setTo("qg_user").setAction("user_activate").showLoading(true)
            .putData("mch_id", AppConfig.currentAccount.getMch_id())
            .putData("owner_name", nameEdit.getText().toString().trim())
            .putData("owner_cert_id", idNumEdit.getText().toString().trim())
            .putData("bank_card_id", cardNumEdit.getText().toString().trim())
            .putData("mobile", mobileEdit.getText().toString().trim())
            .putData("province", province)
            .putData("city", city)
            .putData("county", county)
            .putData("detail_addr", detailAddressEdit.getText().toString().trim())
            .build().execute(new ResponseCallback() {
          @Override
          public void onSuccess(String msg, JSONObject data) {
            // Status is changed before saveCurrentAccount so the persisted copy already holds
            // status 1.
            AppConfig.currentAccount.setStatus(1);
            // The chained assignment sets the static refresh flags of both loaders to true in one
            // statement.
            MerchantInfoLoader.needRefresh = SettleCardLoader.needRefresh = true;
            PrefsStore.saveCurrentAccount(BindCardActivity.this);

            // Passes type "2" and the UploadImageActivity class to the success screen; finish
            // removes the filled form from the back stack.
            SetSuccessActivity.startWithType(BindCardActivity.this, "2", UploadImageActivity.class);
            finish();
          }
        });

        break;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any returned Intent is taken as an area choice. The picker's district extra is stored as
    // county because user_activate names that field county.
    if (data != null) {
      province = data.getStringExtra("province");
      city = data.getStringExtra("city");
      county = data.getStringExtra("district");
      areaView.setText(province + "　" + city + "　" + county);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bind_card_layout);
    setTitleText("结算银行卡绑定");

    nameEdit = (EditText) findViewById(R.id.name);
    idNumEdit = (EditText) findViewById(R.id.idnum);
    cardNumEdit = (EditText) findViewById(R.id.cardNum);
    mobileEdit = (EditText) findViewById(R.id.mobile);
    areaView = (TextView) findViewById(R.id.area);
    detailAddressEdit = (EditText) findViewById(R.id.detailAddress);
    companyTypeView = (TextView) findViewById(R.id.type_company);

    areaView.setOnClickListener(this);
    companyTypeView.setOnClickListener(this);

    nextButton = (Button) findViewById(R.id.next);
    nextButton.setOnClickListener(this);

    FormValidator formValidator = new FormValidator();
    formValidator.bind(nextButton, nameEdit, idNumEdit, cardNumEdit, mobileEdit,
        areaView, detailAddressEdit);

  }


}
