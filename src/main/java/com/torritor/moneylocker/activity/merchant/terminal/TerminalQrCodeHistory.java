/*
 * Holds one entry of a terminal registration code history as a serializable object, so it can be
 * passed between screens. It carries the status code, the QR content, the code id, the creation
 * time and the fee records, both as a list and as a raw JSON string. getStatusStr turns the status
 * code into a display label.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import com.torritor.moneylocker.activity.merchant.SettlementRate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TerminalQrCodeHistory implements Serializable {
    private String status;
    private String qrcode;
    private String code_id;
    private String create_time;
    /**
     * Starts as an empty list and has no setter, so callers fill it through the list that
     * getFee_info returns.
     */
    private List<SettlementRate> fee_info = new ArrayList<>();
    /**
     * Holds the raw fee JSON next to the parsed list, set separately through its own setter.
     */
    private String feeInfoJsonStr;

    public String getCode_id() {
        return code_id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getFeeInfoJsonStr() {
        return feeInfoJsonStr;
    }

    public List<SettlementRate> getFee_info() {
        return fee_info;
    }

    public String getQrcode() {
        return qrcode;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Maps "0", "1" and "2" to labels and any other code to an empty string; status must be set
     * first, because a switch on a null String throws NullPointerException.
     */
    public String getStatusStr() {
        String statusStr = "";
        switch (status){
            case "0":
                statusStr = "未注册";
                break;
            case "1":
                statusStr = "注册未激活";
                break;
            case "2":
                statusStr = "注册已激活";
                break;
        }
        return statusStr;
    }

    public void setCode_id(String code_id) {
        this.code_id = code_id;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setFeeInfoJsonStr(String feeInfoJsonStr) {
        this.feeInfoJsonStr = feeInfoJsonStr;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
