/*
 * Holds one freeze record. FreezeOrderActivity parses the records array of a freeze_list_query
 * reply into an array of these through the app's ObjectMapper and shows each one as a list row.
 */
package com.torritor.moneylocker.activity.merchant;

public class FreezeOrder {

    private String order_id;// :  订单ID,
    private String freeze_state;// :  冻结状态,
    private String update_time;// :  更新时间,
    /**
     * The list shows this divided by 100.0, so 1250 appears as 12.5.
     */
    private int amount;// :  金额
    
    public String getOrder_id() {
        return order_id;
    }
    public String getFreeze_state() {
        return freeze_state;
    }
    /**
     * Maps state "1" and "4" to labels and returns any other code as it is. freeze_state must not
     * be null, since a switch on a null String throws.
     */
    public String getFreeze_state_str(){
        String freezeStateStr=freeze_state;
        switch (freeze_state){
            case "1":
                freezeStateStr="冻结中";
                break;
            case "4":
                freezeStateStr="已解冻";
                break;
        }
        return freezeStateStr;
    }
    public String getUpdate_time() {
        return update_time;
    }
    public int getAmount() {
        return amount;
    }
    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }
    public void setFreeze_state(String freeze_state) {
        this.freeze_state = freeze_state;
    }
    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }
    public void setAmount(int amount) {
        this.amount = amount;
    }

}
