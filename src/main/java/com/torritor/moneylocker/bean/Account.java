/*
 * Holds the signed-in merchant's session and profile flags, using the server's snake_case names
 * where the reply does. With the fixed serialVersionUID, a saved object still loads after fields
 * are added; the new fields come back with their defaults.
 */
package com.torritor.moneylocker.bean;

import java.io.Serializable;

/**
 * 当前登录账户。Kept in prefs "current_account" as a serialized object (PrefsStore), so it must stay
 * Serializable. A fresh instance is "never logged in": last_login_time 0 and status 0.
 */
public class Account implements Serializable {
    /**
     * This must stay 1L: a different value makes objects saved under the old one fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * mch_id is null until login, and while it is null MerchantInfoLoader and SettleCardLoader
     * never serve from their caches.
     */
    private String mch_id;
    private String session_id;
    /**
     * LoginActivity prefills its mobile field from this value.
     */
    private String mobile;
    /** 代理类型 "0", "1", "3" */
    private String agentType;
    private long last_login_time;
    /** 商户状态，5 = 未激活，-1 = 未知 */
    private int status;
    /** 1 = 已设置登录密码 */
    private int hasLoginPass;
    /** 1 = 已设置支付密码 */
    private int hasPayPass;
    private String mch_name;
    /** 1 = 已开通安全支付 */
    private int rns_flag;
    /** 2 = 企业商户 */
    private int mch_type;

    public String getMch_id() {
        return mch_id;
    }

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public long getLast_login_time() {
        return last_login_time;
    }

    public void setLast_login_time(long last_login_time) {
        this.last_login_time = last_login_time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getHasLoginPass() {
        return hasLoginPass;
    }

    public void setHasLoginPass(int hasLoginPass) {
        this.hasLoginPass = hasLoginPass;
    }

    public int getHasPayPass() {
        return hasPayPass;
    }

    public void setHasPayPass(int hasPayPass) {
        this.hasPayPass = hasPayPass;
    }

    public String getMch_name() {
        return mch_name;
    }

    public void setMch_name(String mch_name) {
        this.mch_name = mch_name;
    }

    public int getRns_flag() {
        return rns_flag;
    }

    public void setRns_flag(int rns_flag) {
        this.rns_flag = rns_flag;
    }

    public int getMch_type() {
        return mch_type;
    }

    public void setMch_type(int mch_type) {
        this.mch_type = mch_type;
    }
}
