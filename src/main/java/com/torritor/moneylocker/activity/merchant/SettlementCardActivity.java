/*
 * Shows the merchant's settlement card with the card number and holder name masked, and adds a
 * modify action to the title bar. The card is reloaded through SettleCardLoader in every onResume,
 * so returning from the change flow shows the new card. Modify shows a blocking dialog to
 * company-type merchants (mch_type 2). Accounts whose hasPayPass is not 1 are sent to set a
 * payment password first, and all others open withdraw-password validation with type 1.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.password.PwdSetActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.DrawCard;
import com.torritor.moneylocker.helper.SettleCardLoader;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.view.MessageDialog;

/**
 * 结算卡信息
 */
public class SettlementCardActivity extends BaseActivity {

    private EditText nameView;
    private EditText cardNumView;
    private EditText bankNameView;
    private RelativeLayout titleLayout;
    private TextView modifyView;

    @Override
    protected void onViewClick(View v) {
        if (v.equals(modifyView)) {

            if (AppConfig.currentAccount.getMch_type() == 2) {
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage("公司型商户暂不支持修改结算卡，如有需要请联系示例平台客服。");
                dialog.setOkButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Returning here keeps the password steps below from running once the dialog is
                // shown.
                return;
            }

            if (AppConfig.currentAccount.getHasPayPass() != 1) {
                PwdSetActivity.start(this, 2, 3, SettlementCardActivity.class);
            }  else {
                Intent intent = new Intent(this, ValidateWithdrawPwdActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settlement_card_layout);
        setTitleText("结算卡信息");
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        nameView = (EditText) findViewById(R.id.name);
        cardNumView = (EditText) findViewById(R.id.cardNum);
        bankNameView = (EditText) findViewById(R.id.bankName);

        // The modify button is built in code and aligned to the right edge of the title layout.
        // This activity is its click listener, so its clicks reach onViewClick.
        modifyView = new TextView(this);
        modifyView.setText(R.string.modify);
        modifyView.setTextColor(getResources().getColorStateList(R.drawable.textview_status));
        modifyView.setPadding(DisplayUtil.dpToPx(this, 15), 0, DisplayUtil.dpToPx(this, 15), 0);
        modifyView.setGravity(Gravity.CENTER);
        modifyView.setOnClickListener(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        titleLayout.addView(modifyView, layoutParams);
    }

    @Override
    protected void onResume() {
        // Loading here instead of in onCreate refreshes the shown card each time the screen comes
        // back to the front.
        super.onResume();
        SettleCardLoader.loadSettleCard(this, new SettleCardLoader.SettleCardCallback() {
            @Override
            public void onResult(DrawCard card) {
                String cardid = card.getCardid();
                if (StringUtil.isNotBlank(cardid)) {
                    try {
                        // Keeps the first four and last four digits, e.g. "6222021234567890"
                        // becomes "6222****7890". An id shorter than four characters makes
                        // substring throw, and the catch then shows the unmasked id.
                        cardid = cardid.substring(0, 4)
                                + "****"
                                + cardid.substring(cardid.length() - 4);
                        cardNumView.setText(cardid);
                    } catch (Exception e) {
                        cardNumView.setText(card.getCardid());
                    }
                }

                String truename = card.getTruename();
                if (StringUtil.isNotBlank(truename)) {
                    try {
                        // Only the last character of the name stays, e.g. a two-character name
                        // becomes "*" followed by its second character.
                        truename = "*" + truename.substring(truename.length() - 1);
                        nameView.setText(truename);
                    } catch (Exception e) {
                        nameView.setText(card.getTruename());
                    }
                }
                bankNameView.setText(card.getBank_name());
            }
        });
    }
}
