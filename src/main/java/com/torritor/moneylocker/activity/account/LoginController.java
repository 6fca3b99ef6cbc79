/*
 * Sends a merchant login to the "qg_user" service by password or by SMS code. On success it turns
 * push back on and copies the returned account fields into the shared AppConfig.currentAccount,
 * then saves it. It then loads the merchant record, copies more fields into the account, saves
 * again, opens the main tab screen and finishes the host activity. login routes the reply through
 * loginCallback. loginWithCallback hands it to the caller's callback, so none of that follow-up
 * runs there.
 */
package com.torritor.moneylocker.activity.account;

import android.app.Activity;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.torritor.moneylocker.activity.main.MainTabActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.bean.Merchant;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.PrefsStore;
import com.baidu.android.pushservice.PushManager;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginController{
    /**
     * Host screen, used as the context for requests, saving prefs and the final screen switch.
     */
    private Activity activity;

    public LoginController(Activity context){
        this.activity = context;
    }


    /**
     * Shared by both branches of login. Each push service is resumed only if it is stopped or
     * disabled, and this happens before the account is stored.
     */
    private ResponseCallback loginCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String msg, JSONObject data) {
            // context is the callback's own inherited field
            if(JPushInterface.isPushStopped(context)){
                JPushInterface.resumePush(context);
            }
            if (!PushManager.isPushEnabled(context)){
                PushManager.resumeWork(context);
            }
            handleLoginResponse(msg, data);
        }
    };

    /**
     * optString returns "" for a missing key, so absent fields are stored as empty strings rather
     * than null. The account is saved here once, before the merchant request, so the session
     * survives even if that request never calls back.
     */
    private void handleLoginResponse(String msg, JSONObject data) {
        AppConfig.currentAccount.setAgentType(data.optString("agent_type"));
        AppConfig.currentAccount.setMobile(data.optString("mobile"));
        AppConfig.currentAccount.setMch_id(data.optString("mch_id"));
        AppConfig.currentAccount.setSession_id(data.optString("session_id"));
        AppConfig.currentAccount.setLast_login_time(System.currentTimeMillis());
        PrefsStore.saveCurrentAccount(activity);

        MerchantInfoLoader.loadMerchant(activity, new MerchantInfoLoader.MerchantCallback() {
            @Override
            public void onResult(Merchant merchant) {
                try {
                    // A status that is null or not numeric throws NumberFormatException, which
                    // maps it to -1. For example "2" becomes 2 and "abc" becomes -1.
                    AppConfig.currentAccount.setStatus(Integer.parseInt(merchant.getStatus()));    //商户状态
                }catch(NumberFormatException e){
                    AppConfig.currentAccount.setStatus(-1);
                }
                AppConfig.currentAccount.setHasLoginPass(merchant.getHas_login_pass());    //登录密码是否设置
                AppConfig.currentAccount.setHasPayPass(merchant.getHas_pay_pass());    //支付密码是否设置
                AppConfig.currentAccount.setMch_name(merchant.getMch_abbr());    //商户名称
                AppConfig.currentAccount.setRns_flag(merchant.getRns_flag());
                AppConfig.currentAccount.setMch_type(merchant.getMch_type());
                // A second save is needed because the merchant fields arrive after the first one.
                PrefsStore.saveCurrentAccount(activity);

                activity.startActivity(new Intent(activity, MainTabActivity.class));
                // Finishing the host activity keeps Back from returning to it once the main tabs
                // are open.
                activity.finish();
            }
        });
    }


    /**
     * loginSelection 2 sends mobile plus verifycode to login_by_verifycode. Every other value
     * sends uin plus login_pass to login_by_pass. For example 3 still takes the password path,
     * with figure_login=1 added.
     */
    public void login(String uin, String loginPass, int loginSelection) {
        HashMap<String, Object> params = new HashMap<>();

        params.put("device_id", AppConfig.deviceId);
        params.put("app_type", 0);
        params.put("msg_channel_id", AppConfig.baiduChannelId);
        params.put("msg_register_id", AppConfig.jpushRegistrationId);
        // serialno is sent only when it has been set. The other device fields are sent as they
        // are, even if null.
        if(AppConfig.serialNo!=null) {
            params.put("serialno", AppConfig.serialNo);
        }
        if(loginSelection==3){
            params.put("figure_login", 1);
        }
        if(loginSelection==2) {
            params.put("mobile", uin);
            params.put("verifycode", loginPass);

            HttpManager.postJson(activity)
                    .setTo("qg_user")
                    .setAction("login_by_verifycode")
                    .setData(params)
                    .showLoading(true)
                    .build()
                    .execute(loginCallback);
        }else {
            params.put("uin", uin);
            params.put("login_pass", loginPass);

            HttpManager.postJson(activity)
                    .setTo("qg_user")
                    .setAction("login_by_pass")
                    .setData(params)
                    .showLoading(true)
                    .build()
                    .execute(loginCallback);
        }
    }

    /**
     * Always a password login, with no serialno or figure_login. The caller's callback replaces
     * loginCallback, so push is not resumed and nothing is stored in currentAccount here.
     */
    public void loginWithCallback(String uin, String loginPass, ResponseCallback callback){
        HashMap<String, Object> params = new HashMap<>();

        params.put("device_id", AppConfig.deviceId);
        params.put("app_type", 0);
        params.put("msg_channel_id", AppConfig.baiduChannelId);
        params.put("msg_register_id", AppConfig.jpushRegistrationId);
        params.put("uin", uin);
        params.put("login_pass", loginPass);

        HttpManager
                .postJson(activity)
                .setTo("qg_user")
                .setAction("login_by_pass")
                .setData(params)
                .showLoading(true)
                .build()
                .execute(callback);
    }
}
