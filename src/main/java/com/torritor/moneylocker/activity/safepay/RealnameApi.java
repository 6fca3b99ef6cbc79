/*
 * Sends each real-name service request as a JSON POST to "qg_user" through HttpManager's builder,
 * and passes the reply to the caller's ResponseCallback. Every request carries the current
 * account's mch_id, so AppConfig.currentAccount must be set before any call. keepServiceInfo
 * copies fields from a service-query reply into shared AppConfig state. The two record-listing
 * calls ask for one month at a time, in pages of 20.
 */
package com.torritor.moneylocker.activity.safepay;

import android.content.Context;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RealnameApi {

    /**
     * 查询当前是否购买了实名认证服务
     */
    public static void queryRealnameService(Context context, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        HttpManager.postJson(context)
                .setTo("qg_user")
                .setAction("realname_service_query")
                .setTag(null)
                .setData(params)
                .showLoading(true)
                .build()
                .execute(callback);
    }

    /**
     * Keeps what a queryRealnameService reply tells BuyActivity and PayRequestActivity: the total
     * count bought so far and the price schemes. If parsing fails, the previous
     * AppConfig.safePayItems is kept.
     */
    static void keepServiceInfo(JSONObject data) {
        // optString gives "" for a missing key, and Integer.valueOf then throws
        // NumberFormatException. Because that happens before the scheme parse, both AppConfig
        // values keep their earlier contents.
        AppConfig.retryCount = Integer.valueOf(data.optString("total"));
        try {
            // "price_scheme" arrives as a JSON string inside the reply, so it is parsed again with
            // the shared object mapper into an array of PageRange.
            AppConfig.safePayItems = AppConfig.objectMapper.readValue(data.optString("price_scheme"), PageRange[].class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 充值实名认证服务
     */
    public static void buyService(Context context, int payType, int schemeType, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("pay_type", payType);
        params.put("scheme_type", schemeType);

        HttpManager.postJson(context)
                .setTo("qg_user")
                .setAction("realname_service_buy")
                .setTag(null)
                .setData(params)
                .showLoading(true)
                .build()
                .execute(callback);
    }

    /**
     * 加载充值记录
     */
    public static void loadPayRecordPage(Context context, int page, String month, ResponseCallback callback) {
        // This overload shows no loading indicator; call the overload below with true to show one.
        loadPayRecordPage(context, page, month, false, callback);
    }

    /**
     * Sends the page and month exactly as the caller passes them; this method does not count
     * pages.
     */
    public static void loadPayRecordPage(Context context, int page, String month,
                                         boolean showLoading, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("month", month);
        params.put("page", page);
        // The page size is fixed at 20. BuyRecordActivity compares the response's "limit"
        // against this value.
        params.put("limit", 20);
        HttpManager.postJson(context)
                .setTo("qg_user")
                .setAction("realname_service_pay_record")
                .setTag(null)
                .setData(params)
                .showLoading(showLoading)
                .build()
                .execute(callback);
    }

    /**
     * 执行认证
     */
    public static void verifyRealname(Context context, String name, String idcard, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("name", name);
        params.put("cert_id", idcard);
        // No tag or loading flag is set here, so HttpManager's defaults apply to this call and to
        // the record query below.
        HttpManager.postJson(context)
                .setTo("qg_user")
                .setAction("realname_verify")
                .setData(params)
                .build()
                .execute(callback);
    }

    /**
     * 查询实名认证记录
     */
    public static void loadVerifyRecords(Context context, int page, String month, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        params.put("month", month);
        params.put("page", page);
        // This is the same fixed page size of 20 that VerifyRecordActivity compares with the
        // reply's "limit".
        params.put("limit", 20);
        HttpManager.postJson(context)
                .setTo("qg_user")
                .setAction("realname_verify_record_query")
                .setData(params)
                .build()
                .execute(callback);
    }
}
