/*
 * Plain data holder for one merchant from the subordinate-merchant query; toString returns the
 * merchant name.
 */
package com.torritor.moneylocker.activity.merchant;

/**
 * 下属商户信息
 *
 */
public class SubordinateMerchant {

    /**
     * SubordinateMerchantActivity groups merchants by level 1 or 2 and treats an mch_level of 1 as
     * VIP.
     */
    private int level;
    private String mch_id;
    private int mch_level;
    private String mch_name;
    /**
     * SubordinateMerchantActivity sums this into a long per group and divides the total by 100 to
     * display it in 元.
     */
    private int profit_amount;

    public SubordinateMerchant(){

    }

    public SubordinateMerchant(String mch_id, String mch_name) {
        this.mch_id = mch_id;
        this.mch_name = mch_name;
    }

    public int getLevel() {
        return level;
    }

    public String getMch_id() {
        return mch_id;
    }

    public int getMch_level() {
        return mch_level;
    }

    public String getMch_name() {
        return mch_name;
    }

    public int getProfit_amount() {
        return profit_amount;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }

    public void setMch_level(int mch_level) {
        this.mch_level = mch_level;
    }

    public void setMch_name(String mch_name) {
        this.mch_name = mch_name;
    }

    public void setProfit_amount(int profit_amount) {
        this.profit_amount = profit_amount;
    }

    @Override
    public String toString() {
        return mch_name;
    }
}
