/*
 * Holds one profit-sharing record, with every field kept as a string. Both profit screens read
 * arrays of it from a response's records string, format its amounts with
 * StringUtil.formatAmountString, and pass mch_id on as the agent_id for the detail request.
 */
package com.torritor.moneylocker.activity.profit;

/**
 * 分润 javabean
 */
public class Profit {
    /* *
     * profit_amount           : 分润金额
        account_flag            : 入账标记 0:未入账
        name                    : 商户名称
        trade_time              : 交易时间
        trade_amount            : 交易金额
        mch_id                  : 商户编号
     */

    private String profit_amount;
    /**
     * The detail list shows "0" as not accounted and any other value, null included, as accounted.
     */
    private String account_flag;
    private String name;
    private String trade_time;
    private String trade_amount;
    private String mch_id;

    public String getProfit_amount() {
        return profit_amount;
    }

    public String getAccount_flag() {
        return account_flag;
    }

    public String getName() {
        return name;
    }

    public String getTrade_time() {
        return trade_time;
    }

    public String getTrade_amount() {
        return trade_amount;
    }

    public String getMch_id() {
        return mch_id;
    }

    public void setProfit_amount(String profit_amount) {
        this.profit_amount = profit_amount;
    }

    public void setAccount_flag(String account_flag) {
        this.account_flag = account_flag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTrade_time(String trade_time) {
        this.trade_time = trade_time;
    }

    public void setTrade_amount(String trade_amount) {
        this.trade_amount = trade_amount;
    }

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }
}
