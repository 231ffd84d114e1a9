package com.dalsano.mobile.dialer.models.payment;

import com.google.gson.annotations.SerializedName;

/**
 * The billing API's answer to a payment: on success the new balance and the transaction id.
 */
public class PaymentResponse {

    @SerializedName("success")
    private boolean success;
    @SerializedName("message")
    private String message;
    @SerializedName("balance")
    private String balance;
    @SerializedName("transaction_id")
    private String transactionId;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getBalance() {
        return balance;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
