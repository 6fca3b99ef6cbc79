/*
 * Settings screen that turns the gesture lock on or off, toggles trace display, and offers modify
 * and reset rows. Turning the main switch on launches GestureEditActivity (request 120). Turning
 * it off launches GestureVerifyActivity in closeGesture mode (100). Modify first verifies the old
 * gesture (110) and reset checks the login password (130); both then open the edit screen.
 * onActivityResult applies each outcome to the switches, the row visibility and the
 * merchant-prefixed preference flags, using dontShowSwitchChangeDialogWhenSwitchChange so that
 * flipping the switch back in code does not start another screen.
 */
package com.torritor.moneylocker.activity.gesture;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;

public class GestureManagerActivity extends BaseActivity {
    private View dividerLayout;
    private View traceLayout;
    private View operateLayout;
    private Switch gestureSwitch;
    private Switch traceSwitch;
    private SharedPreferences prefs;
    /**
     * Set just before onActivityResult flips the main switch in code; the listener consumes it
     * once and clears it. setChecked fires the listener only when the checked state actually
     * changes, so the flag must be set only where the state really flips.
     */
    private boolean dontShowSwitchChangeDialogWhenSwitchChange;

    public static void start(Activity ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, GestureManagerActivity.class);
        ctx.startActivity(intent);
    }

    protected void initViews() {
        dontShowSwitchChangeDialogWhenSwitchChange = false;
        // The same default preferences GestureSettings uses, written directly here with the
        // merchantId-prefixed keys.
        prefs = PreferenceManager.getDefaultSharedPreferences(GestureManagerActivity.this);

        gestureSwitch = (Switch) findViewById(R.id.aswitch);
        traceLayout = findViewById(R.id.layout_gesture_trace);
        traceSwitch = (Switch) findViewById(R.id.aswitch2);
        operateLayout = findViewById(R.id.layout_gesture_operate);
        findViewById(R.id.layout_gesture_modify).setOnClickListener(this);
        findViewById(R.id.layout_gesture_reset).setOnClickListener(this);

        dividerLayout = findViewById(R.id.layout_divider1);
        // Its constructor refreshes the static GestureSettings.merchantId from the current
        // account, which every key string below depends on.
        GestureSettings settings = new GestureSettings(GestureManagerActivity.this);

        if (settings.isTraceShown()) {
            traceSwitch.setChecked(true);
        } else {
            traceSwitch.setChecked(false);
        }

        // Enabled requires both the switch flag and a stored password; when off, the trace row,
        // divider and modify/reset rows are hidden.
        if (new GestureSettings(GestureManagerActivity.this).isGestureEnabled()) {
            gestureSwitch.setChecked(true);
            dividerLayout.setVisibility(View.VISIBLE);
            traceLayout.setVisibility(View.VISIBLE);
        } else {
            gestureSwitch.setChecked(false);
            traceLayout.setVisibility(View.INVISIBLE);
            dividerLayout.setVisibility(View.INVISIBLE);
            operateLayout.setVisibility(View.INVISIBLE);
        }

        // Listeners are attached after the initial setChecked calls, so restoring the saved state
        // launches no screen.
        gestureSwitch.setOnCheckedChangeListener(checkedListener);
        traceSwitch.setOnCheckedChangeListener(checkedListener);
    }

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.aswitch) {
                // This change came from onActivityResult: swallow it and reset the flag instead of
                // starting a new screen.
                if (dontShowSwitchChangeDialogWhenSwitchChange) {
                    dontShowSwitchChangeDialogWhenSwitchChange = false;
                } else {
                    if (isChecked) {
                        // The switch is already on here; case 120 keeps it on for RESULT_OK and
                        // flips it back off on a cancel.
                        GestureEditActivity.startForResult(GestureManagerActivity.this, 120);
                    } else {
                        // The switch is already off here; the password is cleared only on
                        // RESULT_OK, and a cancel turns the switch back on.
                        GestureVerifyActivity.startForResult(GestureManagerActivity.this, 100, "closeGesture");
                    }
                }
            } else if (buttonView.getId() == R.id.aswitch2) {
                if (isChecked) {
                    // Setting the same state again does not refire the listener, so this branch
                    // only writes the trace flag that isTraceShown reads.
                    traceSwitch.setChecked(true);
                    prefs.edit()
                            .putBoolean(GestureSettings.merchantId + "gesture_show_trace", true)
                            .commit();
                } else {
                    traceSwitch.setChecked(false);
                    prefs.edit()
                            .putBoolean(GestureSettings.merchantId + "gesture_show_trace", false)
                            .commit();
                }
            }
        }
    };

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.layout_gesture_modify:
                GestureVerifyActivity.startForResult(GestureManagerActivity.this, 110, "modifyGesture");
                break;
            case R.id.layout_gesture_reset:
                // Reset checks the login password instead of the current gesture; success comes
                // back as case 130.
                Intent intent = new Intent(GestureManagerActivity.this, VerifyLoginPwdActivity.class);
                startActivityForResult(intent, 130);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    GestureSettings settings = new GestureSettings(GestureManagerActivity.this);
                    // Removes the stored hash and the switch flag; the switch is already unchecked
                    // from the user's tap, so setChecked(false) fires no listener.
                    settings.clearPassword();
                    gestureSwitch.setChecked(false);
                    dividerLayout.setVisibility(View.INVISIBLE);
                    traceLayout.setVisibility(View.INVISIBLE);
                    operateLayout.setVisibility(View.INVISIBLE);
                    prefs.edit()
                            .putBoolean(GestureSettings.merchantId + "gesture_switch", false)
                            .commit();
                    break;
                } else if (resultCode == RESULT_CANCELED) {
                    // Verification was abandoned: the flag absorbs the listener call caused by
                    // re-checking the switch, and the stored switch flag is restored to true.
                    dontShowSwitchChangeDialogWhenSwitchChange = true;
                    gestureSwitch.setChecked(true);
                    dividerLayout.setVisibility(View.VISIBLE);
                    traceLayout.setVisibility(View.VISIBLE);
                    operateLayout.setVisibility(View.VISIBLE);
                    prefs.edit()
                            .putBoolean(GestureSettings.merchantId + "gesture_switch", true)
                            .commit();
                    break;
                }
                break;
            case 110:
                if (resultCode == RESULT_OK) {
                    // The old gesture checked out, so the user draws a new one; it is started
                    // without a result, so the switches are not touched afterwards.
                    Intent i = new Intent(GestureManagerActivity.this, GestureEditActivity.class);
                    startActivity(i);
                    break;
                }
                break;
            case 120:
                if (resultCode == RESULT_OK) {
                    // GestureEditActivity has already saved the new gesture; trace display is
                    // switched on and both flags are written.
                    gestureSwitch.setChecked(true);
                    traceSwitch.setChecked(true);
                    dividerLayout.setVisibility(View.VISIBLE);
                    traceLayout.setVisibility(View.VISIBLE);
                    operateLayout.setVisibility(View.VISIBLE);
                    prefs.edit()
                            .putBoolean(GestureSettings.merchantId + "gesture_show_trace", true)
                            .commit();
                    prefs.edit()
                            .putBoolean(GestureSettings.merchantId + "gesture_switch", true)
                            .commit();
                    break;
                } else if (resultCode == RESULT_CANCELED) {
                    // Setup was abandoned; the user had just checked the switch, so normally the
                    // first branch unchecks it and the listener consumes the flag.
                    dontShowSwitchChangeDialogWhenSwitchChange = true;
                    if (gestureSwitch.isChecked()) {
                        gestureSwitch.setChecked(false);
                        dividerLayout.setVisibility(View.INVISIBLE);
                        traceLayout.setVisibility(View.INVISIBLE);
                        operateLayout.setVisibility(View.INVISIBLE);
                        prefs.edit()
                                .putBoolean(GestureSettings.merchantId + "gesture_switch", false)
                                .commit();
                    } else {
                        gestureSwitch.setChecked(true);
                        dividerLayout.setVisibility(View.VISIBLE);
                        traceLayout.setVisibility(View.VISIBLE);
                        operateLayout.setVisibility(View.VISIBLE);
                        prefs.edit()
                                .putBoolean(GestureSettings.merchantId + "gesture_switch", true)
                                .commit();
                    }
                    break;
                }
                break;
            case 130:
                if (resultCode == RESULT_OK) {
                    // Login password confirmed; the edit screen's savePassword replaces the old
                    // gesture.
                    Intent i = new Intent(GestureManagerActivity.this, GestureEditActivity.class);
                    startActivity(i);
                    break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_manager);
        setTitleText(getString(R.string.title_gesture_manager));
        initViews();
    }

}
