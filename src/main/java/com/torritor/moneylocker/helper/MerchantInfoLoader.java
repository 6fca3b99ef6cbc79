/*
 * Shares one fetched merchant across screens through static fields. The cache is reused only while
 * it exists, needRefresh is false, and the logged-in mch_id equals the id it was fetched for.
 * Otherwise a mchinfo_query request is sent. When the reply binds to Merchant, the cache, its id
 * and the flag are updated before the callback runs.
 */
package com.torritor.moneylocker.helper;

import android.content.Context;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.bean.Merchant;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.LogUtil;

import org.json.JSONObject;

/**
 * 商户信息加载：asks the server once and keeps the result. Screens that change the merchant set
 * needRefresh so the next load asks again; a different logged-in merchant is always fetched anew.
 */
public class MerchantInfoLoader {
    public static boolean needRefresh = false;
    private static Merchant merchant;
    /** The merchant id the cached merchant belongs to. */
    private static String merchantMchId;

    public interface MerchantCallback {
        void onResult(Merchant merchant);
    }

    /**
     * Hands the merchant to the callback: at once from the cache, or when the reply arrives. On a
     * failed request the callback is not called (the default failure handling shows the message).
     */
    public static void loadMerchant(Context context, final MerchantCallback callback) {
        final String mchId = AppConfig.currentAccount.getMch_id();
        // A null mch_id never matches, so without a logged-in merchant the server is always asked.
        if (merchant != null && !needRefresh && mchId != null && mchId.equals(merchantMchId)) {
            callback.onResult(merchant);
            return;
        }
        // Calls made before a reply arrives each send their own request, and whichever reply
        // arrives last is what stays cached.
        HttpManager.postJson(context).setTo("qg_user").setAction("mchinfo_query")
                .putData("mch_id", mchId)
                .showLoading(false)
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                try {
                    // The whole data object is bound; unknown keys pass because BaseApplication
                    // configured the mapper to ignore them.
                    merchant = AppConfig.objectMapper.readValue(data.toString(), Merchant.class);
                } catch (Exception e) {
                    LogUtil.error("商户信息解析失败：" + e.getMessage());
                    // On a parse error the previous cache and its id are kept and the callback is
                    // not called, the same as after a failed request.
                    return;
                }
                // mchId was captured when the call started, so the cache records the merchant the
                // request was made for, even if the login changed meanwhile.
                merchantMchId = mchId;
                needRefresh = false;
                callback.onResult(merchant);
            }
        });
    }
}
