/*
 * Serializable holder for one fee record: a fee_type paired with its fee_rate, both kept as
 * strings.
 */
package com.torritor.moneylocker.activity.merchant;

import java.io.Serializable;

public class SettlementRate implements Serializable{
    
    
    private String fee_type;
    
    private String fee_rate;
    
    public SettlementRate(){
        
    }

    public SettlementRate(String fee_type, String fee_rate){
        this.fee_type=fee_type;
        this.fee_rate=fee_rate;
    }
    
    public String getFee_rate() {
        // Returns an empty string instead of null when no rate is set; getFee_type has no such
        // default.
        return fee_rate==null?"":fee_rate;
    }

    public String getFee_type() {
        return fee_type;
    }

    public void setFee_rate(String fee_rate) {
        this.fee_rate = fee_rate;
    }

    public void setFee_type(String fee_type) {
        this.fee_type = fee_type;
    }

}
