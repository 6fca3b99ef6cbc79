/*
 * Builds and sends report queries, each as a JSON post to the qg_user service carrying the current
 * account's mch_id. Sequence queries are paged: they send a page number and a fixed limit of 20
 * rows, and the trade and profit sequences also filter by mch_attr. Form queries send only the
 * mch_id. Every method hands the response to the caller's callback and returns nothing itself.
 */
package com.torritor.moneylocker.activity.datareport;

import android.content.Context;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;

import java.util.HashMap;

public class ReportQueries {

    /**
     * Asks for one 20-row page of the regcode sequence, and the page number is sent as its decimal
     * string, so page 3 goes out as "3".
     */
    public static void queryRegcodeSequence(Context context, int page, ResponseCallback responseCallback) {

        HashMap<String, Object> params = new HashMap<>();

        // AppConfig.currentAccount must be set before any query here, because each one reads the
        // mch_id from it.
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("page", page + "");
        // Each paged query uses this same fixed size of 20 rows, also sent as a string.
        params.put("limit", "20");

        // All queries in this class share the "qg_user" service and no extra headers;
        // only the api name and params differ.
        HttpManager.postJson(context).setTo("qg_user")
                .setAction("agent_regcode_sequence_qry").setHeaders(null)
                .setData(params)
                .build()
                .execute(responseCallback);
    }

    /**
     * An unpaged query that sends only the mch_id and asks for the profit form.
     */
    public static void queryProfitForm(Context context, ResponseCallback responseCallback) {

        HashMap<String, Object> params = new HashMap<>();

        params.put("mch_id", AppConfig.currentAccount.getMch_id());

        HttpManager.postJson(context).setTo("qg_user")
                .setAction("agent_profit_form_qry").setHeaders(null)
                .setData(params)
                .build()
                .execute(responseCallback);
    }

    /**
     * mchAttr is passed through unchanged, and page and limit work as in the regcode sequence
     * query.
     */
    public static void queryTradeSequence(Context context, String mchAttr, int page, ResponseCallback responseCallback) {

        HashMap<String, Object> params = new HashMap<>();

        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("mch_attr", mchAttr);
        params.put("page", page + "");
        params.put("limit", "20");

        HttpManager.postJson(context).setTo("qg_user")
                .setAction("agent_trade_sequence_qry").setHeaders(null)
                .setData(params)
                .build()
                .execute(responseCallback);
    }

    /**
     * Uses the same paging as the regcode sequence, under the D0 buy sequence action.
     */
    public static void queryD0BuySequence(Context context, int page, ResponseCallback responseCallback) {

        HashMap<String, Object> params = new HashMap<>();

        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("page", page + "");
        params.put("limit", "20");

        HttpManager.postJson(context).setTo("qg_user")
                .setAction("agent_D0_buy_sequence_qry").setHeaders(null)
                .setData(params)
                .build()
                .execute(responseCallback);
    }

    /**
     * The unpaged counterpart of the regcode sequence query, sending only the mch_id.
     */
    public static void queryRegcodeForm(Context context, ResponseCallback responseCallback) {

        HashMap<String, Object> params = new HashMap<>();

        params.put("mch_id", AppConfig.currentAccount.getMch_id());

        HttpManager.postJson(context).setTo("qg_user")
                .setAction("agent_regcode_form_qry").setHeaders(null)
                .setData(params)
                .build()
                .execute(responseCallback);
    }

    /**
     * Paged and filtered by mchAttr like the trade sequence, but it asks for profit rows.
     */
    public static void queryProfitSequence(Context context, String mchAttr, int page, ResponseCallback responseCallback) {

        HashMap<String, Object> params = new HashMap<>();

        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("mch_attr", mchAttr);
        params.put("page", page + "");
        params.put("limit", "20");

        HttpManager.postJson(context).setTo("qg_user")
                .setAction("agent_profit_sequence_qry").setHeaders(null)
                .setData(params)
                .build()
                .execute(responseCallback);
    }

    /**
     * An unpaged D0 buy form query that sends only the mch_id.
     */
    public static void queryD0BuyForm(Context context, ResponseCallback responseCallback) {

        HashMap<String, Object> params = new HashMap<>();

        params.put("mch_id", AppConfig.currentAccount.getMch_id());

        HttpManager.postJson(context).setTo("qg_user")
                .setAction("agent_D0_buy_form_qry").setHeaders(null)
                .setData(params)
                .build()
                .execute(responseCallback);
    }
}
