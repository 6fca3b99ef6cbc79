/*
 * Lets the merchant switch settlement mode between D0 to bank card, D0 to balance and T1. In
 * onCreate, the d0_flag extra decides which option rows show and which buttons are hidden. Each
 * button either confirms through a MessageDialog and posts settle_type_modify with a to_type code,
 * or, when the account does not qualify, sends the user to another activity first. After a
 * successful change, it raises MerchantInfoLoader's refresh flag and opens
 * ChangeSettlementTypeCompleteActivity with an opt code that selects the completion text.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.safepay.OpenActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.view.MessageDialog;

import org.json.JSONObject;

/**
 * 结算变更
 *
 */
public class ChangeSettlementTypeActivity extends BaseActivity {

  /**
   * Raw d0_flag string from the launching Intent, read in onCreate and again by the D0-to-balance
   * check.
   */
  private String d0Flag;
  private RelativeLayout d0BankcardLayout, d0BalanceLayout, t1Layout;
  private Button d0BankcardButton, d0BalanceButton, t1Button;

  /**
   * One dialog field is shared by all three options. Each click replaces it, and each button
   * listener dismisses whichever dialog is current.
   */
  private MessageDialog dialog;

  @Override
  protected void onViewClick(View v) {
    switch (v.getId()) {
      case R.id.openD0_bankcard: {
        // Only an account whose rns_flag is 1 can switch to D0 bank card directly. Any other value
        // opens OpenActivity instead, and this screen stays underneath because it is not finished.
        if (1 == AppConfig.currentAccount.getRns_flag()) {
          dialog = new MessageDialog(this);
          dialog.setMessage("您正在申请D0秒到银行卡结算，点击确定后即可开通");
          dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });
          dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
              // to_type 1 here is paired with opt 3 on the completion screen.
              HttpManager.postJson(ChangeSettlementTypeActivity.this).setTo("qg_user").setAction("settle_type_modify")
                  .putData("mch_id", AppConfig.currentAccount.getMch_id())
                  .putData("to_type", 1)
                  .build().execute(new ResponseCallback() {
                @Override
                public void onSuccess(String msg, JSONObject data) {
                  MerchantInfoLoader.needRefresh = true;
                  Intent intent = new Intent(ChangeSettlementTypeActivity.this, ChangeSettlementTypeCompleteActivity.class);
                  intent.putExtra("opt", 3);
                  startActivity(intent);
                  finish();
                }
              });
            }
          });
          dialog.show();
        } else {
          startActivity(new Intent(this, OpenActivity.class));
        }

        break;
      }

      case R.id.openD0_balance: {
        // D0 to balance is allowed when either rns_flag is 1 or d0_flag is "1"; calling equals on
        // the literal also copes with a null flag.
        if ((1 == AppConfig.currentAccount.getRns_flag())
            || ("1".equals(d0Flag))) {
          dialog = new MessageDialog(this);
          dialog.setMessage("您正在申请D0结算到余额，点击确定后即可开通");
          dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });
          dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
              // to_type 3 here is paired with opt 2.
              HttpManager.postJson(ChangeSettlementTypeActivity.this).setTo("qg_user").setAction("settle_type_modify")
                  .putData("mch_id", AppConfig.currentAccount.getMch_id())
                  .putData("to_type", 3)
                  .build().execute(new ResponseCallback() {
                @Override
                public void onSuccess(String msg, JSONObject data) {
                  MerchantInfoLoader.needRefresh = true;
                  Intent intent = new Intent(ChangeSettlementTypeActivity.this, ChangeSettlementTypeCompleteActivity.class);
                  intent.putExtra("opt", 2);
                  startActivity(intent);
                  finish();
                }
              });
            }
          });
          dialog.show();
        } else {
          // When the account does not qualify, this opens UploadIdCardImageActivity with opt 2
          // and, unlike the bank card branch, finishes this screen.
          Intent intent = new Intent(this, UploadIdCardImageActivity.class);
          intent.putExtra("opt", 2);
          startActivity(intent);
          finish();
        }
        break;
      }

      // T1 has no eligibility check; it always confirms, then posts to_type 0, which is paired
      // with opt 1.
      case R.id.openT1: {
        dialog = new MessageDialog(ChangeSettlementTypeActivity.this);
        dialog.setMessage("您正在申请T1结算，点击确定后即可开通");
        dialog.setNegativeButton("取消", new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
        dialog.setPositiveButton("确定", new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            HttpManager.postJson(ChangeSettlementTypeActivity.this).setTo("qg_user").setAction("settle_type_modify")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("to_type", 0)
                .build().execute(new ResponseCallback() {
              @Override
              public void onSuccess(String msg, JSONObject data) {
                MerchantInfoLoader.needRefresh = true;
                Intent intent = new Intent(ChangeSettlementTypeActivity.this, ChangeSettlementTypeCompleteActivity.class);
                intent.putExtra("opt", 1);
                startActivity(intent);
                finish();
              }
            });
          }
        });
        dialog.show();
        break;
      }
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // Read before the layout is set up, because the visibility switch at the end of onCreate
    // depends on it.
    d0Flag = intent.getStringExtra("d0_flag");
    setContentView(R.layout.change_settlement_type_layout);
    setTitleText("结算变更");

    d0BankcardLayout = (RelativeLayout)findViewById(R.id.openD0_bankcard_layout);
    d0BalanceLayout = (RelativeLayout)findViewById(R.id.openD0_balance_layout);
    t1Layout = (RelativeLayout)findViewById(R.id.openT1_layout);

    d0BankcardButton = (Button) findViewById(R.id.openD0_bankcard);
    d0BalanceButton = (Button) findViewById(R.id.openD0_balance);
    t1Button = (Button) findViewById(R.id.openT1);

    d0BankcardButton.setOnClickListener(this);
    d0BalanceButton.setOnClickListener(this);
    t1Button.setOnClickListener(this);

    LogUtil.error("d0_flag=" + d0Flag);

    // For "0", only the T1 row is forced visible and its button is hidden. For "1", the bank card
    // and T1 rows show, the balance row is gone and the bank card button is hidden. For "2", only
    // the T1 row shows and the buttons keep their layout state. For "3", the balance and T1 rows
    // show, the bank card row is gone and the balance button is hidden. Any other value changes
    // nothing. INVISIBLE keeps a hidden button's space in its row.
    switch (d0Flag) {
      case "0": {
        t1Layout.setVisibility(View.VISIBLE);
        t1Button.setVisibility(View.INVISIBLE);
        break;
      }
      case "1": {
        d0BankcardLayout.setVisibility(View.VISIBLE);
        t1Layout.setVisibility(View.VISIBLE);
        d0BalanceLayout.setVisibility(View.GONE);
        d0BankcardButton.setVisibility(View.INVISIBLE);
        break;
      }
      case "2": {
        t1Layout.setVisibility(View.VISIBLE);
        d0BankcardLayout.setVisibility(View.GONE);
        d0BalanceLayout.setVisibility(View.GONE);
        break;
      }
      case "3": {
        d0BalanceLayout.setVisibility(View.VISIBLE);
        t1Layout.setVisibility(View.VISIBLE);
        d0BankcardLayout.setVisibility(View.GONE);
        d0BalanceButton.setVisibility(View.INVISIBLE);
        break;
      }
    }
  }

}
