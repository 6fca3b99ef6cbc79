/*
 * Asks the user to redraw the stored gesture and acts on the result according to the verifyType
 * extra. closeGesture and modifyGesture return RESULT_OK to the caller, while any other type logs
 * in through LoginController. PatternLayout receives the stored password hash and reports each
 * draw to patternListener through onMatch or onMismatch. failCount counts wrong draws; at five the
 * screen offers only a dialog leading to LoginActivity. In login mode the forget link opens a
 * relogin dialog, which clears the gesture and tips state before opening LoginActivity.
 */
package com.torritor.moneylocker.activity.gesture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.LoginActivity;
import com.torritor.moneylocker.activity.account.LoginController;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.view.MessageDialog;
import com.torritor.moneylocker.view.gesture.GestureView;
import com.torritor.moneylocker.view.gesture.PatternLayout;

/**
 * 验证手势密码
 */
public class GestureVerifyActivity extends BaseActivity implements View.OnClickListener {
    private TextView tipText;
    private TextView forgetText;
    private TextView phoneText;
    private PatternLayout gestureView;
    private FrameLayout gestureContainer; // 放置宫格图案的容器

    /**
     * The launching intent, returned with setResult so the caller sees the outcome under its
     * request code.
     */
    private Intent intent;
    private String verifyType;
    private String gesturePassword; // 正确的手势密码
    private String mobile;
    /**
     * Number of wrong draws since the screen opened; five is the limit checked in both listener
     * callbacks.
     */
    private int failCount;

    private long lastTime = 0;

    private boolean lastAttemptOk; // 最后一次绘制是否正确

    private MessageDialog confirmDialog;//提示对话框
    private MessageDialog forgetDialog;


    public static void startForResult(Activity ctx, int requestCode, String verifyType) {
        Intent intent = new Intent();
        intent.setClass(ctx, GestureVerifyActivity.class);
        intent.putExtra("verifyType", verifyType);
        ctx.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity ctx, String verifyType) {
        Intent intent = new Intent();
        intent.putExtra("verifyType", verifyType);
        intent.setClass(ctx, GestureVerifyActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Masks the middle four digits of a number with at least 11 characters, keeping characters 0-2
     * and 7-10; for example 12345678901 becomes 123****8901. Shorter or empty input gives an empty
     * string, which initViews takes as the cue to show the number unmasked.
     */
    private String maskPhone(String phone) {
        String phoneNo = "";
        if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
            phoneNo += phone.subSequence(0, 3);
            phoneNo += "****";
            phoneNo += phone.subSequence(7, 11);
        }
        return phoneNo;
    }

    private void onTooManyFailures() {
        // failCount is 5 or more here, so the remaining-chances figure is 0 or less.
        tipText.setText(Html.fromHtml("<font color='#FF5757'>校验密码错误，还有" + (5 - failCount) + "次机会</font>"));
        confirmDialog = new MessageDialog(this);
        confirmDialog.setMessage(getString(R.string.gesture_input_pwd));
        confirmDialog.setOkButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // finish runs without setResult, so a caller waiting for a result gets
                // RESULT_CANCELED.
                startActivity(new Intent(GestureVerifyActivity.this, LoginActivity.class));
                finish();

            }
        });
        confirmDialog.show();
    }

    private GestureView.GestureListener patternListener = new GestureView.GestureListener() {

        @Override
        public void onMatch() {
            gestureView.clearAfterDelay(0);
            lastAttemptOk = true;
            if (verifyType != null) {
                if (verifyType.equals("closeGesture") || verifyType.equals("modifyGesture")) {
                    // Returns OK only while under the failure limit; a match after five failures
                    // goes to the login dialog instead.
                    if (failCount < 5) {
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (failCount >= 5) {
                        onTooManyFailures();
                    }
                } else {
                    LoginController controller = new LoginController(GestureVerifyActivity.this);
                    // Any other type, such as login, hands off to LoginController with the current
                    // account's mobile number.
                    controller.login(AppConfig.currentAccount.getMobile(), "", 3);
                }
            }

        }

        @Override
        public void onMismatch() {
            lastAttemptOk = false;
            gestureView.clearAfterDelay(800);
            tipText.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(GestureVerifyActivity.this,
                    R.anim.shake);
            tipText.startAnimation(anim);

            // Both branches count the failure the same way; for example after three wrong draws
            // the text reports 2 chances, and the fifth wrong draw opens the dialog.
            if (!verifyType.equals("login")) {
                ++failCount;
                if (failCount >= 5) {
                    onTooManyFailures();
                } else {
                    tipText.setText(Html.fromHtml("<font color='#FF5757'>校验密码错误，还有" +
                            (5 - failCount) + "次机会</font>"));
                }
            } else {
                ++failCount;
                if (failCount >= 5) {
                    onTooManyFailures();
                } else {
                    tipText.setText(Html.fromHtml("<font color='#FF5757'>校验密码错误，还有" +
                            (5 - failCount) + "次机会</font>"));
                }
            }
        }

        @Override
        public void onComplete(String pattern) {

        }
    };

    protected void initViews() {
        failCount = 0;
        GestureSettings settings = new GestureSettings(this);
        gesturePassword = settings.getPassword();
        PreferenceManager.getDefaultSharedPreferences(this);
        mobile = AppConfig.currentAccount.getMobile();
        intent = getIntent();
        verifyType = intent.getStringExtra("verifyType");
        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        tipText = (TextView) findViewById(R.id.text_tip);
        forgetText = (TextView) findViewById(R.id.text_forget_gesture);
        forgetText.setOnClickListener(this);
        // Only login mode keeps the forget link; close and modify modes hide it.
        if (verifyType.equals("login")) {
            forgetText.setText(R.string.gesture_forget);
        }
        if (verifyType.equals("closeGesture") || verifyType.equals("modifyGesture")) {
            forgetText.setVisibility(View.INVISIBLE);
            forgetText.setText(R.string.gesture_verify);
        }
        phoneText = (TextView) findViewById(R.id.text_phone_number);
        // Outside login mode the phone label shows a re-enter prompt; in login mode it shows the
        // masked mobile, or the raw value when masking gives an empty string.
        if (verifyType != null && !verifyType.equals("login")) {
            phoneText.setText(getResources().getString(R.string.reInputGesture));
        } else {
            if (!maskPhone(mobile).equals("")) {
                phoneText.setText(maskPhone(mobile));
            } else {
                phoneText.setText(mobile);
            }

        }

        // Passes the stored hash, which is null when nothing is saved, together with the listener
        // that handles matches and mismatches.
        gestureView = new PatternLayout(this, true, gesturePassword, patternListener);
        gestureView.setParentView(gestureContainer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verify);
        setTitleText(getString(R.string.title_gesture_verify));
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // For closeGesture an explicit RESULT_CANCELED makes GestureManagerActivity switch the
            // lock back on; other types just finish, which also reports RESULT_CANCELED to any
            // waiting caller.
            if (verifyType != null && verifyType.equals("closeGesture")) {
                setResult(RESULT_CANCELED, intent);
                finish();
            } else if (verifyType != null && verifyType.equals("login")) {
                finish();
            } else {
                finish();
            }
            // Consumes the back key so the default handling does not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.text_forget_gesture:
                if (verifyType.equals("login")) {
                    forgetDialog = new MessageDialog(this);
                    forgetDialog.setMessage(getString(R.string.gesture_forget_relogin));
                    forgetDialog.setPositiveButton(getString(R.string.relogin), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            forgetDialog.dismiss();
                            GestureSettings settings = new GestureSettings(GestureVerifyActivity.this);
                            // Wipes the stored hash and switch flag and re-arms the usage tips
                            // before sending the user to log in again.
                            settings.resetGestureTips();
                            startActivity(new Intent(GestureVerifyActivity.this, LoginActivity.class));
                            finish();
                        }
                    });
                    forgetDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            forgetDialog.dismiss();

                        }
                    });
                    forgetDialog.show();
                } else {
                    // In non-login modes the link is hidden, and this dialog's confirm button only
                    // dismisses it.
                    confirmDialog = new MessageDialog(this);
                    confirmDialog.setMessage(getString(R.string.gesture_input_loginPwd));
                    confirmDialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();


                        }
                    });
                    confirmDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();

                        }
                    });
                    confirmDialog.show();
                }
                break;
        }
    }
}
