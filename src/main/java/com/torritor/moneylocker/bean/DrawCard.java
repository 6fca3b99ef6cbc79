/*
 * Mutable holder for four string fields about a card: bank name, bank segment, card id and true
 * name. Each starts null, and each getter returns exactly what its setter last stored, with no
 * checks.
 */
package com.torritor.moneylocker.bean;

public class DrawCard {
    private String bank_name;
    private String bank_segment;
    private String cardid;
    private String truename;
    public String getBank_name() {
        return bank_name;
    }

    public String getBank_segment() {
        return bank_segment;
    }

    public String getCardid() {
        return cardid;
    }

    public String getTruename() {
        return truename;
    }

    public void setBank_name(String bank_name) {
        this.bank_name = bank_name;
    }

    public void setBank_segment(String bank_segment) {
        this.bank_segment = bank_segment;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }
}
