/*
 * Shows the merchant's mailing address and lets it be edited and saved. onCreate loads the
 * merchant through MerchantInfoLoader and splits the stored address into province, city, district
 * and detail. When an address exists, a right-aligned 修改 link is added to the title bar; tapping
 * it enables the fields and shows the save button. With no address, the form opens editable at
 * once. The area is picked in ChoiceAreaActivity and returns through onActivityResult into three
 * string fields, which the addr_modify request sends along with the trimmed detail text.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.aptitude.ChoiceAreaActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.Merchant;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.FormValidator;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.view.MessageDialog;

import org.json.JSONObject;

/**
 * 通讯地址
 *
 */
public class AddressActivity extends BaseActivity {

  private TextView areaView;
  private EditText detailAddressEdit;
  /**
   * Province, city and district are kept as separate strings because the area TextView only shows
   * them joined. They stay null until either the loaded address or a ChoiceAreaActivity result
   * fills them.
   */
  private String province;
  private String city;
  private String district;

  /**
   * Title-bar link built in code in onCreate rather than taken from the layout.
   */
  private TextView modifyView;
  private Button nextButton;

  @Override
  protected void onViewClick(View v) {
    // The modify link is created in code with no id, so it is matched by reference before the id
    // switch.
    if (v.equals(modifyView)) {
      areaView.setEnabled(true);
      detailAddressEdit.setEnabled(true);
      nextButton.setVisibility(View.VISIBLE);
      return;
    }

    switch (v.getId()) {
      case R.id.area: {
        // Request code 0 is not checked on return; onActivityResult treats any result that carries
        // data as an area choice.
        startActivityForResult(new Intent(this, ChoiceAreaActivity.class), 0);
        break;
      }

      case R.id.next: {
        // The server's county field is filled from district. Province, city and district are
        // whatever was last loaded or picked.
        HttpManager.postJson(this).setTo("qg_user").setAction("addr_modify").showLoading(true)
            .putData("mch_id", AppConfig.currentAccount.getMch_id())
            .putData("province", province)
            .putData("city", city)
            .putData("county", district)
            .putData("detail_addr", detailAddressEdit.getText().toString().trim())
            .build().execute(new ResponseCallback() {
          @Override
          public void onSuccess(String msg, JSONObject data) {
            // Raises MerchantInfoLoader's shared refresh flag after a save, because the address it
            // loaded earlier no longer matches the server.
            MerchantInfoLoader.needRefresh = true;
            MessageDialog dialog = new MessageDialog(AddressActivity.this);
            dialog.setMessage("保存成功");
            dialog.showDelayed(3000);
            // The activity finishes only when the success dialog is dismissed, so the user sees
            // 保存成功 before leaving.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                finish();
              }
            });
          }
        });

      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A picker that returns no Intent leaves the previous area untouched; requestCode and
    // resultCode are ignored.
    if (data != null) {
      province = data.getStringExtra("province");
      city = data.getStringExtra("city");
      district = data.getStringExtra("district");
      // Parts are joined with the full-width space U+3000, the same format used when the loaded
      // address is displayed.
      areaView.setText(province + "　" + city + "　" + district);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.address_layout);
    setTitleText("通讯地址");

    RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.title_layout);

    modifyView = new TextView(this);
    // The link starts invisible and becomes visible only once the loaded merchant turns out to
    // have an address.
    modifyView.setVisibility(View.INVISIBLE);
    modifyView.setText("修改");
    modifyView.setTextColor(getResources().getColorStateList(R.color.textview_status));
    modifyView.setPadding(DisplayUtil.dpToPx(this, 15),0,DisplayUtil.dpToPx(this, 15),0);
    modifyView.setGravity(Gravity.CENTER);
    modifyView.setOnClickListener(this);
    // WRAP_CONTENT width, MATCH_PARENT height and ALIGN_PARENT_RIGHT pin the link to the right
    // edge of the title bar at full bar height. The 15dp side padding widens its tap area.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);

    titleLayout.addView(modifyView,layoutParams);

    nextButton = (Button) findViewById(R.id.next);
    // The save button stays hidden until the form is made editable, either through the modify link
    // or because the merchant has no address.
    nextButton.setVisibility(View.GONE);
    nextButton.setOnClickListener(this);
    areaView = (TextView) findViewById(R.id.area);
    detailAddressEdit = (EditText) findViewById(R.id.detailAddress);
    areaView.setOnClickListener(this);

    FormValidator formValidator = new FormValidator();
    formValidator.bind(nextButton, areaView, detailAddressEdit);

    MerchantInfoLoader.loadMerchant(this, new MerchantInfoLoader.MerchantCallback() {
      @Override
      public void onResult(Merchant merchant) {
        String addr = merchant.getMch_addr();
        if (StringUtil.isNotBlank(addr)) {
          modifyView.setVisibility(View.VISIBLE);
          // 地址格式：省_市_区_详细地址
          String[] strings = addr.split("_", 4);
          // An address with fewer than four parts throws on indexing and is caught here. Fields
          // assigned before the throw keep their values, so "P_C" sets province and city but
          // leaves the area text and detail box unchanged.
          try {
            province = strings[0];
            city = strings[1];
            district = strings[2];
            areaView.setText(province + "　" + city + "　" + district);
            detailAddressEdit.setText(strings[3]);
            // Places the cursor after the loaded text so editing continues from the end.
            detailAddressEdit.setSelection(detailAddressEdit.getText().toString().length());
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // With no stored address there is nothing to modify, so the form opens editable with the
          // save button shown, and the modify link stays invisible.
          areaView.setEnabled(true);
          detailAddressEdit.setEnabled(true);
          nextButton.setVisibility(View.VISIBLE);
        }
      }
    });

  }


}
