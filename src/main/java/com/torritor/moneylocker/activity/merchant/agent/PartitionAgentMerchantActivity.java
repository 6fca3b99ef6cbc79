/*
 * Lets the current merchant transfer a number of QR codes to a subordinate agent. The user picks
 * the agent through QueryMerchantActivity, started for a result with type 1, which hands back a
 * MerchantBean that is kept in selectedAgent and whose name is shown in agentMerchantView; the
 * count is typed into amountInput. Pressing next opens a confirmation dialog, and only its confirm
 * button calls submitPartition, which posts the merchant id, the agent's mobile and the count. On
 * success a message dialog appears, and the activity finishes once that dialog is dismissed.
 */
package com.torritor.moneylocker.activity.merchant.agent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.MerchantBean;
import com.torritor.moneylocker.activity.merchant.QueryMerchantActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.FormValidator;
import com.torritor.moneylocker.view.MessageDialog;

import org.json.JSONObject;

//下级代理划拨
public class PartitionAgentMerchantActivity extends BaseActivity {
    private TextView agentMerchantView;
    private TextView selectAgentView;
    private EditText amountInput;
    private Button nextButton;

    /**
     * Set only by onActivityResult, and null until an agent has been picked; while it is null the
     * next button does nothing.
     */
    private MerchantBean selectedAgent;

    //提交划拨
    private void submitPartition() {
        // Reached only from the confirm button, which exists only when selectedAgent is non-null,
        // so getMobile always has an agent to read; the count is sent as the raw input text
        // without parsing.
        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("agent_assign")
                .showLoading(true)
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("agent_mobile", selectedAgent.getMobile())
                .putData("number", amountInput.getText().toString())
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        final MessageDialog successDialog = new MessageDialog(PartitionAgentMerchantActivity.this);
                        successDialog.setMessage("划拨成功");
                        successDialog.showDelayed(3000L);
                        // Finishing on dismiss closes this screen once the success message goes
                        // away, returning the user to where they came from.
                        successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onViewClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.next:
                // With no agent picked the click is silently ignored: no dialog and no message.
                if (selectedAgent != null) {
                    final MessageDialog dialog = new MessageDialog(this);
                    String message = "您将给下级代理 " + selectedAgent.getName() + " 划拨 " + amountInput.getText().toString() + " 个二维码";
                    dialog.setMessage(message);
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
                            // The request is sent only from here, after the user confirms the
                            // agent name and count shown in the message.
                            submitPartition();
                        }
                    });
                    dialog.show();
                }
                break;
            // Both the agent text and the tv1 label open the picker; request code 0 is never
            // checked when the result comes back.
            case R.id.agentMerchant:
            case R.id.tv1:
                intent = new Intent(this, QueryMerchantActivity.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned Intent is read whatever the requestCode or resultCode; one without the
        // agentMerchant extra sets selectedAgent back to null, so next is ignored again while the
        // previously shown name stays on screen.
        if (data != null) {
            selectedAgent = (MerchantBean) data.getSerializableExtra("agentMerchant");
            if (selectedAgent != null) {
                agentMerchantView.setText(selectedAgent.getName());
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.partition_agent_merchant_layout);
        setTitleText("划拨代理商");

        agentMerchantView = (TextView) findViewById(R.id.agentMerchant);
        selectAgentView = (TextView) findViewById(R.id.tv1);
        amountInput = (EditText) findViewById(R.id.amount);
        nextButton = (Button) findViewById(R.id.next);

        // agentMerchantView is bound alongside the amount field, and it gets text only from
        // onActivityResult.
        FormValidator formValidator = new FormValidator();
        formValidator.bind(nextButton, agentMerchantView, amountInput);

        agentMerchantView.setOnClickListener(this);
        selectAgentView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }
}
