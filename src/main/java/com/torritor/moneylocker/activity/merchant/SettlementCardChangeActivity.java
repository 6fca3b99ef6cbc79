/*
 * Submits a new settlement card number and mobile for the current merchant. On create the current
 * card is loaded through SettleCardLoader and shown masked, with the real number kept in cardId.
 * The next button posts settle_card_modify with the serialno and verifytoken extras from the
 * starting intent. On success it marks SettleCardLoader for refresh and returns to
 * SettlementCardActivity.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.DrawCard;
import com.torritor.moneylocker.helper.MaskedInputWatcher;
import com.torritor.moneylocker.helper.SettleCardLoader;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.FormValidator;
import com.torritor.moneylocker.util.KeyboardUtil;
import com.torritor.moneylocker.util.StringUtil;

import org.json.JSONObject;

/**
 * 修改结算卡
 */
public class SettlementCardChangeActivity extends BaseActivity {

    private EditText nameView;
    private EditText cardNumView;
    private EditText mobileView;
    private Button nextButton;
    private String cardId; // 保存未经屏蔽的cardId

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // Example: a field still showing "6222****7890" contains "*", so the stored cardId
                // is sent; a fully retyped number has no "*" and is sent as typed. The masked name
                // field is not part of the request.
                String cardNum = cardNumView.getText().toString();
                HttpManager.postJson(this)
                        .setTo("qg_user").setAction("settle_card_modify")
                        .showLoading(true)
                        .putData("mch_id", AppConfig.currentAccount.getMch_id())
                        .putData("serialno", getIntent().getStringExtra("serialno"))
                        .putData("verifytoken", getIntent().getStringExtra("verifytoken"))
                        // 如果卡号是用户重新输入的，那么使用用户输入的，否则使用原来的真实卡号进行提交
                        .putData("cardid", cardNum.contains("*") ? cardId : cardNum)
                        .putData("mobile", mobileView.getText().toString())
                        .build().execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String message, JSONObject response) {
                        // 修改结算银行卡成功之后需要重新拉取结算银行卡信息
                        SettleCardLoader.needRefresh = true;

                        Intent intent = new Intent(SettlementCardChangeActivity.this, SettlementCardActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                        // SettlementCardActivity in the task, so the change screens leave the back
                        // stack and that screen's onResume reloads the card.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SettlementCardChangeActivity.this.startActivity(intent);
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settlement_card_change_layout);
        setTitleText("结算卡修改");
        nameView = (EditText) findViewById(R.id.name);
        cardNumView = (EditText) findViewById(R.id.cardNum);
        mobileView = (EditText) findViewById(R.id.mobile);

        SettleCardLoader.loadSettleCard(this, new SettleCardLoader.SettleCardCallback() {
            @Override
            public void onResult(DrawCard card) {
                // The unmasked number stays in cardId for submission, while the field shows only
                // the masked form.
                cardId = card.getCardid();
                if (StringUtil.isNotBlank(cardId)) {
                    try {
                        cardNumView.setText(cardId.substring(0, 4)
                                + "****"
                                + cardId.substring(cardId.length() - 4));
                    } catch (Exception e) {
                        cardNumView.setText(card.getCardid());
                    }
                }

                String truename = card.getTruename();
                if (StringUtil.isNotBlank(truename)) {
                    try {
                        truename = "*" + truename.substring(truename.length() - 1);
                        nameView.setText(truename);
                    } catch (Exception e) {
                        nameView.setText(card.getTruename());
                    }
                }

                // The watcher is attached after the masked text is filled in, so it reacts only to
                // the user's edits and not to that fill. The cursor is then put at the end and the
                // keyboard is shown.
                cardNumView.addTextChangedListener(new MaskedInputWatcher(cardNumView));
                cardNumView.requestFocus();
                cardNumView.setSelection(cardNumView.getText().toString().length());
                KeyboardUtil.showKeyboard(SettlementCardChangeActivity.this, cardNumView);
            }
        });

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        // The next button and the three input fields are handed to FormValidator together.
        new FormValidator().bind(nextButton, nameView, cardNumView, mobileView);
    }
}
