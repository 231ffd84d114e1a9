/*
 * Gson target for a recharge-history reply: success flag, message and the list of entries.
 */
package com.dalsano.mobile.dialer.models.recharge;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The billing API's answer to a recharge-history request.
 */
public class RechargeHistoryResponse {

    @SerializedName("success")
    private boolean success;
    @SerializedName("message")
    private String message;
    /**
     * Null when the history key is absent, so check before iterating.
     */
    @SerializedName("history")
    private List<RechargeHistoryItem> history;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<RechargeHistoryItem> getHistory() {
        return history;
    }
}
