/*
 * Builds and sends the four report requests for the current merchant: daily and monthly trade
 * lists, and daily and monthly settlement lists. Each request is a JSON post to the qg_user target
 * carrying mch_id from AppConfig.currentAccount, so an account must be set before any call. The
 * day queries page their results 20 rows at a time. Every response goes straight to the caller's
 * ResponseCallback, with a loading indicator requested.
 */
package com.torritor.moneylocker.activity.main;

import android.content.Context;

import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.HttpManager;

import java.util.HashMap;

/**
 * 按日、按月查询交易与结算记录
 */
public class TradeSettleQuery {

  /**
   * Shortcut for the daily trade query with trade_state fixed to "2"; use queryTradeDayByState for
   * any other state.
   */
  public static void queryTradeDay(Context context, String day, int page, ResponseCallback callback) {
    queryTradeDayByState(context, day, page, "2", callback);
  }

  /**
   * Posts trade_day_qry for one day. The page is sent as given and limit is always 20, so page n
   * asks for the nth block of 20 records.
   */
  public static void queryTradeDayByState(Context context, String day, int page, String state, ResponseCallback callback) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("mch_id", AppConfig.currentAccount.getMch_id());
    params.put("date", day);
    params.put("page", page);
    params.put("limit", 20);
    params.put("trade_state", state);

    HttpManager.postJson(context).setTo("qg_user").setAction("trade_day_qry").setTag(null)
        .setData(params).showLoading(true).build().execute(callback);

  }


  /**
   * Posts trade_month_qry for one month; unlike the day queries, it sends no page or limit.
   */
  public static void queryTradeMonth(Context context, String month, ResponseCallback callback) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("mch_id", AppConfig.currentAccount.getMch_id());
    params.put("month", month);


    HttpManager.postJson(context).setTo("qg_user").setAction("trade_month_qry").setTag(null)
        .setData(params).showLoading(true).build().execute(callback);
  }

  /**
   * Passes the four-character string "null", not a Java null, as the state filter, so the server
   * receives that literal text.
   */
  public static void querySettleDay(Context context, String day, int page, ResponseCallback callback) {
    querySettleDayByState(context, day, page, "null", callback);
  }

  /**
   * Same shape as queryTradeDayByState, but posts settle_day_qry and names the filter key state
   * rather than trade_state.
   */
  public static void querySettleDayByState(Context context, String day, int page, String state, ResponseCallback callback) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("mch_id", AppConfig.currentAccount.getMch_id());
    params.put("date", day);
    params.put("page", page);
    params.put("limit", 20);
    params.put("state", state);


    HttpManager.postJson(context).setTo("qg_user").setAction("settle_day_qry").setTag(null)
        .setData(params).showLoading(true).build().execute(callback);

  }


  /**
   * Posts settle_month_qry with only mch_id and month, mirroring queryTradeMonth.
   */
  public static void querySettleMonth(Context context, String month, ResponseCallback callback) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("mch_id", AppConfig.currentAccount.getMch_id());
    params.put("month", month);

    HttpManager.postJson(context).setTo("qg_user").setAction("settle_month_qry").setTag(null)
        .setData(params).showLoading(true).build().execute(callback);
  }


}
