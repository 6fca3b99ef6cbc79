/*
 * Static request helpers for the "qg_user" service. One changes a lower merchant's fee rates, the
 * other queries settlement fee info, and both are sent on behalf of the current account's mch_id.
 * The server response goes straight to the caller's callback.
 */
package com.torritor.moneylocker.activity.merchant;

import android.content.Context;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.builder.PostJsonBuilder;
import com.torritor.moneylocker.http.callback.ResultCallback;

import java.util.List;

public class SettlementFeeApi {

    public static void updateFeeRate(Context context, int type, String mchId, List<SettlementRate> costFeeList, List<SettlementRate> tradeFeeList, ResultCallback callback) {
        PostJsonBuilder postJsonBuilder = HttpManager.postJson(context);
        postJsonBuilder.setTo("qg_user").setAction("modify_fee_rate").putData("lower_mch_id", mchId)
                .putData("mch_id", AppConfig.currentAccount.getMch_id());
        // Cost fees are sent only when type is 2, while trade fees are always sent.
        if (type == 2) {
            postJsonBuilder.putData("cost_fee", costFeeList);
        }
        postJsonBuilder.putData("trade_fee", tradeFeeList);
        postJsonBuilder.setNeedsSession(true).build().execute(callback);
    }

    /**
     * Unlike updateFeeRate, this request does not call setNeedsSession(true).
     */
    public static void querySettlementFee(Context context, ResultCallback callback) {
        HttpManager.postJson(context).setTo("qg_user").setAction("settle_feeinfo").putData("mch_id", AppConfig.currentAccount.getMch_id()).build().execute(callback);
    }

}
