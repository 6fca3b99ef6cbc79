/*
 * Walks the user through setting a gesture password in two draws: the first valid pattern is
 * remembered and shown on the indicator, and the second must equal it. PatternLayout reports each
 * finished draw to onComplete. That method checks the length rule and compares the draw with
 * firstPattern. On a match it saves through GestureSettings, returns RESULT_OK with launchIntent
 * and finishes. isFirstStep is set in onCreate after initViews and turned false after the first
 * valid draw, so every later draw is treated as the confirmation.
 */
package com.torritor.moneylocker.activity.gesture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.view.gesture.GestureView;
import com.torritor.moneylocker.view.gesture.LockIndicator;
import com.torritor.moneylocker.view.gesture.PatternLayout;

/**
 * 设置手势密码
 */
public class GestureEditActivity extends BaseActivity implements View.OnClickListener {

    
    private LockIndicator lockIndicator;//指示点阵图
    private TextView tipText;//文字提示区
    private PatternLayout gestureView;
    private FrameLayout gestureContainer; // 放置宫格图案的容器
    /**
     * Static and set by whichever start method ran last; onComplete hands it to setResult so a
     * caller of startForResult receives RESULT_OK with it.
     */
    private static Intent launchIntent;
    private String pendingValue = null;
    /**
     * Holds the first valid pattern; confirmation draws are compared to it with equals.
     */
    private String firstPattern = null;
    private String tempPattern = null;
    private boolean isFirstStep; // 是否初次绘制
    private long retryDelay = 1000;

    public static void start(Activity ctx) {
        launchIntent = new Intent();
        launchIntent.setClass(ctx, GestureEditActivity.class);
        ctx.startActivity(launchIntent);
    }

    /**
     * GestureManagerActivity uses this with request code 120, and its onActivityResult keeps the
     * switch on only when RESULT_OK comes back.
     */
    public static void startForResult(Activity ctx, int requestCode) {
        launchIntent = new Intent();
        launchIntent.setClass(ctx, GestureEditActivity.class);
        ctx.startActivityForResult(launchIntent, requestCode);
    }

    /**
     * 更新指示点阵界面
     */
    private void setIndicatorPath(String value) {
        lockIndicator.setPath(value);
    }

    /**
     * 初始化控件显示
     */
    private void initViews() {
        lockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
        tipText = (TextView) findViewById(R.id.text_tip);
        tipText.setText(getString(R.string.setup_gesture_pattern));
        gestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        // Built with false and an empty expected value; onMatch and onMismatch stay empty because
        // only onComplete drives this screen.
        gestureView = new PatternLayout(this, false, "",
                new GestureView.GestureListener() {
                    @Override
                    public void onMatch() {
                    }

                    @Override
                    public void onMismatch() {
                    }

                    @Override
                    public void onComplete(String pattern) {
                        if (isValidPattern(pattern)) {
                            if (isFirstStep) {
                                firstPattern = pattern;
                                setIndicatorPath(pattern);
                                // Clears the grid at once so the user can draw the confirmation
                                // while the indicator keeps showing the first pattern.
                                gestureView.clearAfterDelay(0);

                                tipText.setText(getString(R.string.setup_gesture_pattern_again));
                            } else if (pattern.equals(firstPattern)) {
                                ToastUtil.showToast(GestureEditActivity.this, getString(R.string.settingSuccess));
                                gestureView.clearAfterDelay(0);
                                // savePassword stores the hashed pattern and also sets the switch
                                // flag, so isGestureEnabled reports true afterwards.
                                GestureSettings settings = new GestureSettings(GestureEditActivity.this);
                                settings.savePassword(pattern);
                                setResult(Activity.RESULT_OK, launchIntent);
                                finish();
                            } else {
                                tipText.setText(Html.fromHtml("<font color='#FF5757'>与上一次绘制不一致，请重新绘制</font>"));
                                Animation anim = AnimationUtils.loadAnimation(
                                        GestureEditActivity.this, R.anim.shake
                                );
                                tipText.startAnimation(anim);

                                // A mismatch leaves firstPattern untouched, so the user retries
                                // only the confirmation; the grid clears after 800 ms rather than
                                // at once.
                                gestureView.clearAfterDelay(800);
                            }
                            // Reached after every valid draw, so any second or later valid draw is
                            // checked against firstPattern.
                            isFirstStep = false;
                        } else {
                            tipText.setText(Html.fromHtml("<font color='#FF5757'>最少链接5个点, 请重新输入</font>"));
                            Animation anim = AnimationUtils.loadAnimation(
                                    GestureEditActivity.this, R.anim.shake
                            );
                            tipText.startAnimation(anim);

                            // An invalid draw does not change isFirstStep, so a too-short first
                            // attempt keeps the user on the first step.
                            gestureView.clearAfterDelay(0);
                        }

                    }
                });
        gestureView.setParentView(gestureContainer);
        // Starts the indicator empty before any draw.
        setIndicatorPath("");
    }

    private void initState() {
    }

    @Override
    protected void onViewClick(View v) {
    }

    /**
     * Accepts only a non-empty string of at least five characters; for example "0124" (length 4)
     * fails and "01245" passes.
     */
    private boolean isValidPattern(String pattern) {
        //最少五点
        if (!TextUtils.isEmpty(pattern) && pattern.length() >= 5) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit);
        setTitleText(getString(R.string.title_gesture_edit));
        initViews();
        initState();
        isFirstStep = true;
    }
}
