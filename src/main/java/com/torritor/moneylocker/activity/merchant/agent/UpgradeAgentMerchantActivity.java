/*
 * Upgrades a user to a subordinate agent. The form takes a mobile number, a name, a QR code count
 * and eight settlement rates, one T+1 and one D0 rate for each of four payment channels. onCreate
 * wires the views and fires two independent requests: settle_feeinfo fills each rate item's icon,
 * label and starting rate, and default_term_fee_query sets each item's minimum. On next,
 * onViewClick converts every rate to an integer string, gathers the eight SettlementRate objects
 * into fee_records and posts agent_upgrade with the form fields and the checkbox state. On success
 * a message dialog appears, and the activity finishes once it is dismissed.
 */
package com.torritor.moneylocker.activity.merchant.agent;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.FeeRateParser;
import com.torritor.moneylocker.activity.merchant.SettlementRate;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.FormValidator;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.view.MessageDialog;
import com.torritor.moneylocker.view.RateSettingItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//代理升级
public class UpgradeAgentMerchantActivity extends BaseActivity {
    private EditText agentMobileInput, agentNameInput, qrCountInput;     //下级代理商手机号，名称，二维码数
    private RateSettingItemView wxT1RateItem, wxD0RateItem;     //微信T1, D0
    private RateSettingItemView zfbT1RateItem, zfbD0RateItem;   //支付宝T1, D0
    private RateSettingItemView tfbT1RateItem, tfbD0RateItem;   //tfb T1, D0
    private RateSettingItemView qqT1RateItem, qqD0RateItem;   //QQ钱包T1, D0
    private Button nextButton;
    private CheckBox agreementCheckBox;     //协议

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.next: {
                // Each rate is typed in percent and sent as a whole count of hundredths of a
                // percent, rounded to the nearest: "0.5" becomes "50". The first argument is
                // the channel key. Keys 0 and 2 are WeChat T+1 and D0, 1 and 3 Alipay, 4 and 5
                // tfb, 6 and 7 QQ, the same keys onCreate reads back.
                SettlementRate wxt1, wxd0, zfbt1, zfbd0, tfbt1, tfbd0, qqt1, qqd0;
                // All eight parses share one try, so a single bad entry aborts the whole
                // submission before any list is built.
                try {
                    // Math.round is needed because of double arithmetic: 0.29 * 100 evaluates to
                    // 28.999999999999996, which rounds to 29 where a plain cast would give 28.
                    wxt1 = new SettlementRate("0", "" + Math.round(Double.parseDouble(wxT1RateItem.getRate()) * 100));
                    wxd0 = new SettlementRate("2", "" + Math.round(Double.parseDouble(wxD0RateItem.getRate()) * 100));
                    zfbt1 = new SettlementRate("1", "" + Math.round(Double.parseDouble(zfbT1RateItem.getRate()) * 100));
                    zfbd0 = new SettlementRate("3", "" + Math.round(Double.parseDouble(zfbD0RateItem.getRate()) * 100));
                    tfbt1 = new SettlementRate("4", "" + Math.round(Double.parseDouble(tfbT1RateItem.getRate()) * 100));
                    tfbd0 = new SettlementRate("5", "" + Math.round(Double.parseDouble(tfbD0RateItem.getRate()) * 100));
                    qqt1 = new SettlementRate("6", "" + Math.round(Double.parseDouble(qqT1RateItem.getRate()) * 100));
                    qqd0 = new SettlementRate("7", "" + Math.round(Double.parseDouble(qqD0RateItem.getRate()) * 100));
                } catch (NumberFormatException e) {
                    // An empty rate field also lands here, since parsing an empty string throws
                    // NumberFormatException.
                    ToastUtil.showToast(this, "费率设置错误");
                    // This break leaves the switch before the request is built, so nothing is sent
                    // while any rate fails to parse.
                    break;
                }

                // The list runs in channel order, WeChat, Alipay, tfb, QQ, with T+1 before D0, not
                // in key order; each entry carries its own key, so the order does not decide which
                // rate is which.
                List<SettlementRate> rateList = new ArrayList<>();
                rateList.add(wxt1);
                rateList.add(wxd0);
                rateList.add(zfbt1);
                rateList.add(zfbd0);
                rateList.add(tfbt1);
                rateList.add(tfbd0);
                rateList.add(qqt1);
                rateList.add(qqd0);

                // Mobile, name and count go out as raw text; modify_flag is "1" when the agreement
                // box is checked and "0" otherwise.
                HttpManager.postJson(this)
                        .setTo("qg_user")
                        .setAction("agent_upgrade")
                        .putData("mch_id", AppConfig.currentAccount.getMch_id())
                        .putData("agent_mobile", agentMobileInput.getText().toString())
                        .putData("agent_name", agentNameInput.getText().toString())
                        .putData("qr_number", qrCountInput.getText().toString())
                        .putData("fee_records", rateList)
                        .putData("modify_flag", agreementCheckBox.isChecked() ? "1" : "0")
                        .build()
                        .execute(new ResponseCallback() {
                            @Override
                            public void onSuccess(String msg, JSONObject data) {
                                final MessageDialog successDialog = new MessageDialog(UpgradeAgentMerchantActivity.this);
                                successDialog.setMessage("代理升级成功");
                                successDialog.showDelayed(3000L);
                                // As on the partition screen, dismissing the success message is
                                // what closes this screen.
                                successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                            }
                        });
                break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upgrade_agent_merchant_layout);
        setTitleText("代理升级");

        agentMobileInput = (EditText) findViewById(R.id.merchantMobile);
        agentNameInput = (EditText) findViewById(R.id.merchantName);
        qrCountInput = (EditText) findViewById(R.id.count);

        agreementCheckBox = (CheckBox) findViewById(R.id.agreement_ck);

        // Each item's icon, label and starting rate are filled in only by the settle_feeinfo
        // callback below, not here.
        wxT1RateItem = (RateSettingItemView) findViewById(R.id.wx_t1);
        wxD0RateItem = (RateSettingItemView) findViewById(R.id.wx_d0);
        zfbT1RateItem = (RateSettingItemView) findViewById(R.id.zfb_t1);
        zfbD0RateItem = (RateSettingItemView) findViewById(R.id.zfb_d0);
        tfbT1RateItem = (RateSettingItemView) findViewById(R.id.tfb_t1);
        tfbD0RateItem = (RateSettingItemView) findViewById(R.id.tfb_d0);
        qqT1RateItem = (RateSettingItemView) findViewById(R.id.qq_t1);
        qqD0RateItem = (RateSettingItemView) findViewById(R.id.qq_d0);

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        FormValidator formValidator = new FormValidator();
        // Only the three text inputs are bound; the rate items and the agreement box are not, so
        // bad rates are caught only when next is pressed.
        formValidator.bind(nextButton, agentMobileInput, agentNameInput, qrCountInput);

        //查询基本的费率设置
        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("settle_feeinfo")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build()
                .execute(new ResponseCallback() {
                    // Failures are swallowed here: no message is shown, and the rate items keep no
                    // icon, label or starting rate from the server.
                    @Override
                    public void onFailure(int code, String msg, JSONObject data) {

                    }

                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        // Stored rates arrive as integer hundredths of a percent per key and are
                        // shown in percent, the inverse of the conversion on submit: "35" becomes
                        // 35 / 100.0 = 0.35. A key missing from the map makes
                        // Integer.parseInt(null) throw NumberFormatException, and the items after
                        // it stay unset.
                        Map<String, String> map = FeeRateParser.parseFeeRates(data.optString("agent_fee_records"));
                        // Icons and labels are set only inside this callback, so they appear only
                        // after this request succeeds.
                        wxT1RateItem.setIcon(R.mipmap.icon_wxpay);
                        wxT1RateItem.setExplain("T+1费率（%）：");
                        wxT1RateItem.setRate("" + (Integer.parseInt(map.get("0")) / 100.0));

                        wxD0RateItem.setIcon(R.mipmap.icon_wxpay);
                        wxD0RateItem.setExplain("D0费率（%）：");
                        wxD0RateItem.setRate("" + (Integer.parseInt(map.get("2")) / 100.0));

                        zfbT1RateItem.setIcon(R.mipmap.icon_zfb);
                        zfbT1RateItem.setExplain("T+1费率（%）：");
                        zfbT1RateItem.setRate("" + (Integer.parseInt(map.get("1")) / 100.0));

                        zfbD0RateItem.setIcon(R.mipmap.icon_zfb);
                        zfbD0RateItem.setExplain("D0费率（%）：");
                        zfbD0RateItem.setRate("" + (Integer.parseInt(map.get("3")) / 100.0));

                        tfbT1RateItem.setIcon(R.mipmap.icon_tfb);
                        tfbT1RateItem.setExplain("T+1费率（%）：");
                        tfbT1RateItem.setRate("" + (Integer.parseInt(map.get("4")) / 100.0));

                        tfbD0RateItem.setIcon(R.mipmap.icon_tfb);
                        tfbD0RateItem.setExplain("D0费率（%）：");
                        tfbD0RateItem.setRate("" + (Integer.parseInt(map.get("5")) / 100.0));

                        qqT1RateItem.setIcon(R.mipmap.receive_qq_icon);
                        qqT1RateItem.setExplain("T+1费率（%）：");
                        qqT1RateItem.setRate("" + (Integer.parseInt(map.get("6")) / 100.0));

                        qqD0RateItem.setIcon(R.mipmap.receive_qq_icon);
                        qqD0RateItem.setExplain("D0费率（%）：");
                        qqD0RateItem.setRate("" + (Integer.parseInt(map.get("7")) / 100.0));
                    }
                });

        //查询最小费率
        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("default_term_fee_query")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        // This request runs independently of settle_feeinfo, so minimums and
                        // starting rates may arrive in either order. fee_info is parsed with the
                        // extra true flag, and its values go to setMin as given, without the
                        // division by 100 applied to the starting rates.
                        Map<String, String> map = FeeRateParser.parseFeeRates(data.optString("fee_info"), true);

                        wxT1RateItem.setMin(map.get("0"));
                        wxD0RateItem.setMin(map.get("2"));

                        zfbT1RateItem.setMin(map.get("1"));
                        zfbD0RateItem.setMin(map.get("3"));

                        tfbT1RateItem.setMin(map.get("4"));
                        tfbD0RateItem.setMin(map.get("5"));

                        qqT1RateItem.setMin(map.get("6"));
                        qqD0RateItem.setMin(map.get("7"));
                    }
                });
    }
}
