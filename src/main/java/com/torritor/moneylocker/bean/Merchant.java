/*
 * Mutable record of a merchant with five int fields and thirteen String fields, each with a plain
 * getter and setter. The getters return what was last set, with no parsing or validation, so a
 * caller must treat -1 or null as a field that was never filled in.
 */
package com.torritor.moneylocker.bean;

public class Merchant {
    /**
     * Each int field starts at -1 rather than Java's default 0, so a real 0 set from data can be
     * told apart from a field no setter has touched.
     */
    private int rns_flag = -1;
    private int has_login_pass = -1;
    private int has_pay_pass = -1;
    private int cert_audit = -1;
    private int mch_type = -1;
    /**
     * The String fields have no initializer and stay null until set; status and d0_flag are
     * strings here, unlike the int flags above, so they have to be compared as text.
     */
    private String mch_id;
    private String mch_abbr;
    private String mch_addr;
    private String mch_mcc;
    private String license_id;
    private String owner_cert_id;
    private String owner_mobile;
    private String owner_name;
    private String referrer_mobile;
    private String referrer_name;
    private String uid;
    private String status;
    private String d0_flag;

    /**
     * The getters hand back the stored value as it is; an int getter returning -1 means the field
     * was never set or was set to -1 on purpose.
     */
    public int getCert_audit() {
        return cert_audit;
    }

    public String getD0_flag() {
        return d0_flag;
    }

    public int getHas_login_pass() {
        return has_login_pass;
    }

    public int getHas_pay_pass() {
        return has_pay_pass;
    }

    public String getLicense_id() {
        return license_id;
    }

    public String getMch_abbr() {
        return mch_abbr;
    }

    public String getMch_addr() {
        return mch_addr;
    }

    public String getMch_id() {
        return mch_id;
    }

    public String getMch_mcc() {
        return mch_mcc;
    }

    public int getMch_type() {
        return mch_type;
    }

    public String getOwner_cert_id() {
        return owner_cert_id;
    }

    public String getOwner_mobile() {
        return owner_mobile;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public String getReferrer_mobile() {
        return referrer_mobile;
    }

    public String getReferrer_name() {
        return referrer_name;
    }

    public int getRns_flag() {
        return rns_flag;
    }

    public String getStatus() {
        return status;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The setters accept any value, including null or negative numbers, and overwrite the field
     * without any checks.
     */
    public void setCert_audit(int cert_audit) {
        this.cert_audit = cert_audit;
    }

    public void setD0_flag(String d0_flag) {
        this.d0_flag = d0_flag;
    }

    public void setHas_login_pass(int has_login_pass) {
        this.has_login_pass = has_login_pass;
    }

    public void setHas_pay_pass(int has_pay_pass) {
        this.has_pay_pass = has_pay_pass;
    }

    public void setLicense_id(String license_id) {
        this.license_id = license_id;
    }

    public void setMch_abbr(String mch_abbr) {
        this.mch_abbr = mch_abbr;
    }

    public void setMch_addr(String mch_addr) {
        this.mch_addr = mch_addr;
    }

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }

    public void setMch_mcc(String mch_mcc) {
        this.mch_mcc = mch_mcc;
    }

    public void setMch_type(int mch_type) {
        this.mch_type = mch_type;
    }

    public void setOwner_cert_id(String owner_cert_id) {
        this.owner_cert_id = owner_cert_id;
    }

    public void setOwner_mobile(String owner_mobile) {
        this.owner_mobile = owner_mobile;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public void setReferrer_mobile(String referrer_mobile) {
        this.referrer_mobile = referrer_mobile;
    }

    public void setReferrer_name(String referrer_name) {
        this.referrer_name = referrer_name;
    }

    public void setRns_flag(int rns_flag) {
        this.rns_flag = rns_flag;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
