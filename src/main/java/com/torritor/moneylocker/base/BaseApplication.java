/*
 * Runs once per process before any screen and fills AppConfig with the Jackson mapper, the
 * restored account, screen width and version name. It then starts both push SDKs and the speech
 * engine. currentAccount must exist before any screen reads it, which is why a missing saved
 * account is replaced by a blank one. startTts is static so it can be re-run after the
 * "tts_usable" preference changes.
 */
package com.torritor.moneylocker.base;

import android.app.Application;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.baidu.android.pushservice.PushManager;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torritor.moneylocker.bean.Account;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.PrefsStore;

import java.util.Locale;

import cn.jpush.android.api.JPushInterface;

/**
 * 应用入口：prepares the shared state every screen relies on before any of them runs.
 */
public class BaseApplication extends Application {
    /**
     * This is set in onCreate, and startTts reads preferences through it, so startTts cannot work
     * before onCreate has run.
     */
    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Replies carry more fields than the beans have.
        AppConfig.objectMapper = new ObjectMapper();
        // Unknown keys are ignored, so replies that carry extra fields still bind to the beans.
        AppConfig.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The account saved by PrefsStore.saveCurrentAccount, or an empty one (never logged in).
        Object account = PrefsStore.loadObject(PreferenceManager.getDefaultSharedPreferences(this), "current_account");
        // The instanceof test also rejects null and objects of any other class, and either case
        // yields a blank Account.
        AppConfig.currentAccount = account instanceof Account ? (Account) account : new Account();

        AppConfig.screenWidth = getResources().getDisplayMetrics().widthPixels;
        try {
            AppConfig.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure versionName stays null and start-up continues.
            LogUtil.error("versionName: " + e.getMessage());
        }

        // 推送 SDK 启动: each answers with its registration broadcast (QGReceiver, BDPushMessageReceiver).
        JPushInterface.init(this);
        PushManager.startWork(this, 0, null); // loginType 0: by API key

        startTts();
    }

    /**
     * Creates the voice that announces arriving payments when prefs "tts_usable" (default true) is
     * on, releases it when off.
     */
    public static void startTts() {
        // The preference is read again on every call, so toggling it and then calling startTts
        // takes effect.
        boolean usable = PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("tts_usable", true);
        if (usable) {
            // An existing engine is kept, so repeated calls while voice is on never create a
            // second instance.
            if (AppConfig.speechSynthesizer == null) {
                AppConfig.speechSynthesizer = new TextToSpeech(instance, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // Engine initialisation is asynchronous; the null check covers an engine
                        // that was shut down and cleared before init finished.
                        if (status == TextToSpeech.SUCCESS && AppConfig.speechSynthesizer != null) {
                            AppConfig.speechSynthesizer.setLanguage(Locale.CHINA);
                        }
                    }
                });
            }
        } else if (AppConfig.speechSynthesizer != null) {
            // shutdown releases the engine's resources before the field is cleared.
            AppConfig.speechSynthesizer.shutdown();
            AppConfig.speechSynthesizer = null;
        }
    }
}
