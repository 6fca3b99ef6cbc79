/*
 * Collects a withdrawal amount and payment password, checks them against the balance handed over
 * by the launching screen, and posts a withdrawal request. start() puts the withdrawal type and
 * balance into the intent, and onCreate reads them back. onResume loads the settlement card into
 * card and lastCardId, and the success path of applyWithdraw later reads both. The balance is in
 * hundredths of the amount the user types, since the typed amount is multiplied by 100 before it
 * is compared. On success the screen opens WithdrawApplyActivity with the figures the server
 * returns and the card details, then finishes itself.
 */
package com.torritor.moneylocker.activity.withdraw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.DrawCard;
import com.torritor.moneylocker.helper.DecimalInputWatcher;
import com.torritor.moneylocker.helper.SettleCardLoader;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.Md5Util;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提现Activity
 */
public class WithdrawActivity extends BaseActivity {

    private TextView recordButton;
    private TextView profitView;
    private TextView cardInfoView;
    private EditText amountInput;
    private EditText passwordInput;

    /**
     * 提现类型,分现金提现和奖励金提现
     * 1为现金提现,2为奖励金提现
     */
    private int withdrawType;
    /**
     * Last four characters of the settlement card id, shown in the card label and passed to the
     * result screen; stays empty until a card result with a long enough id arrives.
     */
    private String lastCardId="";

    /**
     * 可提现的余额
     */
    private int balance;
    /**
     * Set from the settle-card result in onResume and stays null until that callback has run; the
     * success callback of applyWithdraw reads its bank name.
     */
    private DrawCard card;


    /**
     * Checks run in a fixed order: blank amount, empty trimmed password, an amount that is zero
     * after conversion, then an amount above balance. Only the password is trimmed.
     */
    private void submitWithdraw() {
        String amountStr = amountInput.getText().toString();
        if (StringUtil.isBlank(amountStr)) {
            ToastUtil.showToast(this, "请输入提现金额");
            amountInput.requestFocus();
            return;
        }
        String passwordStr = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(passwordStr)) {
            ToastUtil.showToast(this, "请输入提现密码");
            passwordInput.requestFocus();
            return;
        }

        int amount = 0;
        try {
            // Converts to hundredths and rounds, so "12.34" becomes 1234 even if the double
            // product is slightly off. Unparsable text leaves amount at 0.
            amount = (int) Math.round(Double.parseDouble(amountStr) * 100);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        // Zero covers unparsable input and anything below 0.005, so both get the zero-balance
        // message.
        if (amount == 0) {
            ToastUtil.showToast(this, "当前可提现金额为0");
            amountInput.requestFocus();
            return;
        } else if (amount > balance) {
            ToastUtil.showToast(this, "输入的金额大于可提现金额");
            amountInput.requestFocus();
            return;
        }

        // Only the MD5 hash from Md5Util is passed on and sent as pay_pass.
        applyWithdraw(amount, Md5Util.md5(passwordStr));
    }

    /**
     * The extra keys must match the ones onCreate reads, or the type and balance fall back to 0.
     */
    public static void start(Activity context, int withdrawType, int balance) {
        Intent intent = new Intent();
        intent.setClass(context, WithdrawActivity.class);
        intent.putExtra("extra_withdraw_type", withdrawType);
        intent.putExtra("extra_balance", balance);
        context.startActivity(intent);
    }

    /**
     * Adds a right-aligned, full-height text button to the title bar. It has no id, so onViewClick
     * recognises it by reference.
     */
    private void addRecordButton(ViewGroup parent) {
        recordButton = new TextView(this);
        recordButton.setText(R.string.withdraw_record);
        recordButton.setTextColor(getResources().getColorStateList(R.drawable.textview_status));
        recordButton.setPadding(DisplayUtil.dpToPx(this, 15), 0, DisplayUtil.dpToPx(this, 15), 0);
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setOnClickListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        parent.addView(recordButton, params);
    }

    @Override
    protected void onViewClick(View view) {
        if (view.equals(recordButton)) {
            WithdrawRecordActivity.start(this, withdrawType);
        } else if (view.getId() == R.id.tv_draw_all) {
            if (balance == 0) {
                ToastUtil.showToast(this, "可提现金额为0！");
            } else {
                // Fills in the whole balance in display format and moves the cursor to the end of
                // the text.
                amountInput.setText(StringUtil.formatAmount(balance));
                amountInput.setSelection(amountInput.getText().toString().length());
            }
        } else if (view.getId() == R.id.btn_next) {
            // A zero balance blocks submission before any field is validated.
            if (balance == 0) {
                ToastUtil.showToast(this, "可提现金额为0！");
            } else {
                submitWithdraw();
            }
        }
    }

    //申请提现
    public void applyWithdraw(int amount, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("draw_money", amount);
        params.put("pay_pass", password);
        // withdrawType 1 is sent as type 1 and type 2 as type 0. Any other value sends no type
        // field.
        if (withdrawType == 1) {
            params.put("type", 1);
        } else if (withdrawType == 2) {
            params.put("type", 0);
        }
        // Posts to qg_user / draw_req with a loading indicator; only the success case is handled
        // here.
        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("draw_req")
                .setTag(null)
                .setData(params)
                .showLoading(true)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject json) {
                        // optString yields an empty string for a missing key, so absent fields
                        // reach the next screen as empty text.
                        String drawId = json.optString("draw_id");
                        String drawMoney = json.optString("draw_money");
                        String fee = json.optString("fee");
                        String recvMoney = json.optString("recv_money");

                        Intent intent = new Intent(WithdrawActivity.this, WithdrawApplyActivity.class);
                        intent.putExtra("drawId", drawId);
                        intent.putExtra("drawMoney", drawMoney);
                        intent.putExtra("bankName", card.getBank_name());
                        intent.putExtra("lastCardId", lastCardId);
                        intent.putExtra("fee", fee);
                        intent.putExtra("recvMoney", recvMoney);
                        startActivity(intent);
                        // Finishing here means that going back from the result screen skips this
                        // form.
                        WithdrawActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        // Both extras default to 0. A type of 0 leaves the title unset and sends no type with the
        // request.
        withdrawType = getIntent().getIntExtra("extra_withdraw_type", 0);
        balance = getIntent().getIntExtra("extra_balance", 0);

        if (withdrawType == 1) {
            setTitleText( getString(R.string.title_activity_withdraw));
        } else if (withdrawType == 2) {
            setTitleText( getString(R.string.title_activity_withdraw_rewards));
        }

        //"提现记录"按钮
        addRecordButton((RelativeLayout) findViewById(R.id.title_layout));

        Button next = (Button) findViewById(R.id.btn_next);
        next.setOnClickListener(this);

        cardInfoView = (TextView) findViewById(R.id.tv_card_info);
        amountInput = (EditText) findViewById(R.id.edt_draw_money);
        amountInput.addTextChangedListener(new DecimalInputWatcher());
        passwordInput = (EditText) findViewById(R.id.edt_pay_pass);
        profitView = (TextView) findViewById(R.id.tv_sum_profit);
        profitView.setText(StringUtil.formatAmount(balance));

        TextView draw_all = (TextView) findViewById(R.id.tv_draw_all);
        draw_all.setOnClickListener(this);
    
    	findViewById(R.id.btn_next).setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the card label is refreshed whenever the screen comes back into
        // view.
        SettleCardLoader.loadSettleCard(this, new SettleCardLoader.SettleCardCallback() {
            @Override
            public void onResult(DrawCard card) {
                try {
                    // card is assigned before the substring, so it is kept even when the tail
                    // cannot be cut.
                    WithdrawActivity.this.card = card;
                    // An id shorter than four characters makes substring throw. The catch then
                    // leaves lastCardId at its earlier value.
                    lastCardId = card.getCardid().substring(card.getCardid().length()-4);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Shows the card as bank name followed by the tail in brackets, for example
                // "Bank(1234)".
                cardInfoView.setText(card.getBank_name()+"("+lastCardId+")");
            }
        });
    }


}
