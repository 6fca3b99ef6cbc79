/*
 * Keeps one settlement card for the current merchant in static fields. The card is reused only
 * while needRefresh is false and cardMchId matches the logged-in mch_id. Otherwise
 * settle_card_query is sent and the parsed DrawCard is cached before being handed over.
 */
package com.torritor.moneylocker.helper;

import android.content.Context;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.bean.DrawCard;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.LogUtil;

import org.json.JSONObject;

/**
 * 结算卡加载：the same caching as MerchantInfoLoader, for the settlement card.
 */
public class SettleCardLoader {
    public static boolean needRefresh = false;
    private static DrawCard card;
    /** The merchant id the cached card belongs to. */
    private static String cardMchId;

    public interface SettleCardCallback {
        void onResult(DrawCard card);
    }

    /**
     * The callback runs at once on a cache hit and after the reply otherwise. After a failed
     * request or a parse error it is never called, so a waiting screen stays as it was.
     */
    public static void loadSettleCard(Context context, final SettleCardCallback callback) {
        final String mchId = AppConfig.currentAccount.getMch_id();
        // A null mch_id never matches, so without a logged-in merchant the server is always asked.
        if (card != null && !needRefresh && mchId != null && mchId.equals(cardMchId)) {
            callback.onResult(card);
            return;
        }
        HttpManager.postJson(context).setTo("qg_user").setAction("settle_card_query")
                .putData("mch_id", mchId)
                .showLoading(false)
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                try {
                    card = AppConfig.objectMapper.readValue(data.toString(), DrawCard.class);
                } catch (Exception e) {
                    LogUtil.error("结算卡信息解析失败：" + e.getMessage());
                    // On a parse error the previous card and cardMchId stay unchanged.
                    return;
                }
                // mchId is the value captured at call time, not the current login.
                cardMchId = mchId;
                needRefresh = false;
                callback.onResult(card);
            }
        });
    }
}
