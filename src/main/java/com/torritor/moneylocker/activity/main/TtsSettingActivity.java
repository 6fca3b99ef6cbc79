/*
 * Lets the user turn voice announcements on or off and stores the choice as the "tts_usable"
 * preference, which defaults to true.
 */
package com.torritor.moneylocker.activity.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.base.BaseApplication;

/**
 * 语音设置界面
 */

public class TtsSettingActivity extends BaseActivity
{
    private SwitchCompat switchView;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tts_setting_layout);
        setTitleText("语音设置");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        switchView = (SwitchCompat) findViewById(R.id.switchBtn);
        // The switch's state is set before the listener is attached, so the initial value triggers
        // neither a write nor a call to startTts.
        switchView.setChecked(preferences.getBoolean("tts_usable", true));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Both branches store the same value as isChecked.
                if (isChecked)
                {
                    preferencesEditor.putBoolean("tts_usable", true);
                }
                else
                {
                    preferencesEditor.putBoolean("tts_usable", false);
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background. So startTts, called after every toggle in either direction, sees the
                // new value if it reads these preferences.
                preferencesEditor.apply();
                BaseApplication.startTts();
            }
        });
    }
}
