/*
 * Static helpers that post the VIP upgrade request and its status query to the qg_user endpoint.
 * Both are keyed by the current account's mch_id and hand the reply to the caller's callback.
 */
package com.torritor.moneylocker.activity.account.member;

import android.content.Context;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;

import java.util.HashMap;

public class VipUpgradeRequest {
    /**
     * payType is sent unchanged as pay_type; AppConfig.currentAccount must be set before calling.
     */
    public static void requestUpgrade(Context context, int payType, ResponseCallback responseCallback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("pay_type", payType);

        HttpManager.postJson(context)
                .setTo("qg_user")
                .setAction("vip_upgrade")
                .setHeaders(null)
                .setData(params)
                .build()
                .execute(responseCallback);
    }

    /**
     * Unlike requestUpgrade, this adds mch_id through putData and sets no headers explicitly.
     */
    public static void queryUpgrade(Context context, ResponseCallback responseCallback) {
        HttpManager.postJson(context)
                .setTo("qg_user")
                .setAction("vip_upgrade_query")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build()
                .execute(responseCallback);
    }
}
