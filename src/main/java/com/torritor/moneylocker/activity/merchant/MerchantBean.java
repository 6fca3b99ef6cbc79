/*
 * Holds a merchant's id, mobile number and name through plain getters and setters.
 */
package com.torritor.moneylocker.activity.merchant;

import java.io.Serializable;

/**
 * Serializable, so a whole instance can travel in an Intent extra or a Bundle.
 */
public class MerchantBean implements Serializable {

    private String mch_id;
    private String mobile;
    private String name;

    public String getMch_id() {
        return mch_id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }
}
