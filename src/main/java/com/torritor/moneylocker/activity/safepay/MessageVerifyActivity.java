/*
 * Collects a real name and an ID number and submits them for real-name verification, while
 * tracking how many verifications remain. The remaining count arrives as the param_verify_left
 * extra set by start, and onResume displays it. A response with verify_result 0 or 1 lowers the
 * count by one before VerifyResultActivity opens. When the count is zero, the next button shows a
 * dialog instead of submitting, and its positive button opens BuyActivity and closes this screen.
 */
package com.torritor.moneylocker.activity.safepay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.ToastUtil;

import org.json.JSONObject;

public class MessageVerifyActivity extends BaseActivity {
	
	/**********************************
	 * 成员变量
	 **********************************/
	private TextView leftCountView;		// 剩余次数
	private EditText nameEdit;			// 真实姓名
	private EditText certIdEdit;		// 证件号码
	/**
	 * A local copy of the extra; only submitVerify changes it.
	 */
	private int remainingCount;			// 认证剩余次数
	private TextView historyView;		// 认证记录按钮

	/**
	 * 实名认证剩余次数不足时弹出提示
	 */
	private void showLackDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.safepay_lack_dialog_title)
			.setMessage(R.string.safepay_lack_dialog_message)
			.setPositiveButton(R.string.safepay_lack_dialog_positive, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This screen is finished so it does not stay under the purchase screen
					// showing its old count.
					startActivity(new Intent(MessageVerifyActivity.this, BuyActivity.class));
					finish();
				}
			}).setNegativeButton(R.string.safepay_lack_dialog_negative, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	}
	
	
	/**
	 * OpenResultActivity and SafepayUseActivity use this to pass in the remaining count.
	 */
	public static void start(Activity activity, int count) {
		Intent intent = new Intent();
		intent.setClass(activity, MessageVerifyActivity.class);
		intent.putExtra("param_verify_left", count);
		activity.startActivity(intent);
	}
	
	
	/**
	 * 发送验证
	 */
	private void submitVerify() {
		String name = nameEdit.getText().toString();
		String certId = certIdEdit.getText().toString();
		// Both fields must be non-empty. Only the first missing one is reported, and no request is
		// sent.
		if (TextUtils.isEmpty(name)) {
			ToastUtil.showToast(this, "请输入名称！");
		} else if (TextUtils.isEmpty(certId)) {
			ToastUtil.showToast(this, "请输入身份证号码！");
		} else {

			RealnameApi.verifyRealname(MessageVerifyActivity.this, name, certId, new ResponseCallback() {
				@Override
				public void onSuccess(String msg, JSONObject jsonResult) {
					// optInt gives 0 when verify_result is missing, which then counts as a
					// consumed attempt.
					int result = jsonResult.optInt("verify_result");
					// 结果为0或1时消耗次数
					if (result == 0 || result == 1) {
						remainingCount--;
					}
					// 打开结果页
					VerifyResultActivity.start(MessageVerifyActivity.this, result);
				}
			});
			
		}
	}
	
	
	/**
	 * 添加认证记录按钮
	 */
	private void addHistoryButton() {
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.title_layout);
		historyView = new TextView(this);
		historyView.setText(R.string.menu_verify_history);
		historyView.setTextColor(getResources().getColorStateList(R.drawable.textview_status));
		historyView.setPadding(DisplayUtil.dpToPx(this, 15), 0, DisplayUtil.dpToPx(this, 15), 0);
		historyView.setGravity(Gravity.CENTER);
		historyView.setOnClickListener(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rootLayout.addView(historyView, params);
	}
	
	
	@Override
	protected void onViewClick(View view) {
		if (view.getId() == R.id.btn_next) {
			// The count is checked before each submit, so once a submit brings it to 0 the next
			// tap shows the dialog.
			if (remainingCount == 0) {
				showLackDialog();
			} else {
				submitVerify();
			}
		} else if (view == historyView) {
			startActivity(new Intent(this, VerifyRecordActivity.class));
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safepay_message_verify);
		setTitleText(getString(R.string.title_activity_safepay_message_verify));
		
		// This defaults to 0 when the extra is absent, which makes every tap of next show the lack
		// dialog.
		remainingCount = getIntent().getIntExtra("param_verify_left", 0);
		nameEdit = (EditText) findViewById(R.id.edt_name);
		certIdEdit = (EditText) findViewById(R.id.edt_cert_id);
		leftCountView = (TextView) findViewById(R.id.tv_safepay_left);
		findViewById(R.id.btn_next).setOnClickListener(this);
		addHistoryButton();
	}
	
	/**
	 * The label is redrawn on each resume. After VerifyResultActivity closes, it shows the count
	 * lowered in submitVerify.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 更新剩余使用次数
		leftCountView.setText(remainingCount + "次");
	}

}
