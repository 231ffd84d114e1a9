/*
 * Gson target for one history entry, with every value kept as text, so amounts and the timestamp
 * arrive as the server sent them and any arithmetic or date parsing is left to the caller.
 */
package com.dalsano.mobile.dialer.models.recharge;

import com.google.gson.annotations.SerializedName;

/**
 * One recharge of the billing API's recharge history.
 */
public class RechargeHistoryItem {

    /**
     * Declared as String, so a JSON number is read as its text by Gson; a missing key leaves the
     * field null.
     */
    @SerializedName("credits")
    private String credits;
    @SerializedName("transaction_id")
    private String transactionId;
    @SerializedName("balance")
    private String balance;
    @SerializedName("currency")
    private String currency;
    @SerializedName("credit_currency")
    private String creditCurrency;
    @SerializedName("time_stamp")
    private String timeStamp;
    @SerializedName("status")
    private String status;

    public String getCredits() {
        return credits;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getBalance() {
        return balance;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCreditCurrency() {
        return creditCurrency;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getStatus() {
        return status;
    }
}
