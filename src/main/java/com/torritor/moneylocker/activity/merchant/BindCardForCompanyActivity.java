/*
 * Company counterpart of the personal card-binding form. It collects owner, account name and
 * number, licence ID and address, then activates the merchant with public_user_activate. On
 * success, it also sets merchant type 2 on the local account before saving it, and opens the
 * success screen with type "3". A link swaps back to the personal form, and the area comes from
 * ChoiceAreaActivity the same way.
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
 * 结算银行卡绑定-公司
 *
 */
public class BindCardForCompanyActivity extends BaseActivity {

  private EditText nameEdit;
  private EditText idNumEdit;
  private EditText cardNameEdit;
  private EditText cardNumEdit;
  private EditText licenseEdit;
  private TextView areaView;
  private EditText detailAddressEdit;
  private Button nextButton;

  /**
   * Filled only by the ChoiceAreaActivity result; county holds the picker's district extra, and
   * all three stay null until an area is picked.
   */
  private String province, city, county;

  private TextView personTypeView;

  @Override
  protected void onViewClick(View v) {
    switch (v.getId()) {
      case R.id.area: {
        startActivityForResult(new Intent(this, ChoiceAreaActivity.class), 0);
        break;
      }

      case R.id.type_person: {
        // Opens the personal form and finishes this one, so switching type back and forth never
        // stacks forms.
        startActivity(new Intent(this, BindCardActivity.class));
        finish();
        break;
      }

      case R.id.next: {
        // Unlike the personal form, this sends bank_account_name, bank_account_no and license_id
        // and no mobile. Each text value is trimmed before sending.
        HttpManager.postJson(this).setTo("qg_user").setAction("public_user_activate").showLoading(true)
            .putData("mch_id", AppConfig.currentAccount.getMch_id())
            .putData("owner_name", nameEdit.getText().toString().trim())
            .putData("owner_cert_id", idNumEdit.getText().toString().trim())
            .putData("bank_account_name", cardNameEdit.getText().toString().trim())
            .putData("bank_account_no", cardNumEdit.getText().toString().trim())
            .putData("license_id", licenseEdit.getText().toString().trim())
            .putData("province", province)
            .putData("city", city)
            .putData("county", county)
            .putData("detail_addr", detailAddressEdit.getText().toString().trim())
            .build().execute(new ResponseCallback() {
          @Override
          public void onSuccess(String msg, JSONObject data) {
            // Merchant type and status are both updated locally before saveCurrentAccount, so the
            // saved account holds type 2 and status 1 without waiting for a reload.
            AppConfig.currentAccount.setMch_type(2);
            AppConfig.currentAccount.setStatus(1);
            // Marks merchant and settle-card data stale through the two loaders' shared static
            // flags.
            MerchantInfoLoader.needRefresh = SettleCardLoader.needRefresh = true;
            PrefsStore.saveCurrentAccount(BindCardForCompanyActivity.this);

            // Type "3" sets this success screen apart from the personal form's "2"; finish drops
            // the filled form from the back stack.
            SetSuccessActivity.startWithType(BindCardForCompanyActivity.this, "3", UploadImageActivity.class);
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

    // requestCode and resultCode are ignored; any returned data is read as the picked province,
    // city and district.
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
    setContentView(R.layout.bind_card_company_layout);
    setTitleText("结算银行卡绑定");

    nameEdit = (EditText) findViewById(R.id.name);
    idNumEdit = (EditText) findViewById(R.id.idnum);
    cardNameEdit = (EditText) findViewById(R.id.cardName);
    cardNumEdit = (EditText) findViewById(R.id.cardNum);
    licenseEdit = (EditText) findViewById(R.id.license);
    areaView = (TextView) findViewById(R.id.area);
    detailAddressEdit = (EditText) findViewById(R.id.detailAddress);
    personTypeView = (TextView) findViewById(R.id.type_person);

    areaView.setOnClickListener(this);
    personTypeView.setOnClickListener(this);

    nextButton = (Button) findViewById(R.id.next);
    nextButton.setOnClickListener(this);

    // The area view is bound to the next button alongside the six edit boxes, even though only the
    // picker fills it.
    FormValidator formValidator = new FormValidator();
    formValidator.bind(nextButton, nameEdit, idNumEdit, cardNameEdit, cardNumEdit, licenseEdit,
        areaView, detailAddressEdit);

  }


}
