/*
 * Gson target for the whole rate-list reply: a success flag and message, the currency, and the
 * packages as RateItem objects.
 */
package com.dalsano.mobile.dialer.models.rates;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The billing API's answer to a rate-list request.
 */
public class RateResponse {

    @SerializedName("success")
    private boolean success;
    @SerializedName("message")
    private String message;
    @SerializedName("currency")
    private String currency;
    /**
     * Null, not an empty list, when the reply has no rates key; callers must check before
     * iterating.
     */
    @SerializedName("rates")
    private List<RateItem> rates;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getCurrency() {
        return currency;
    }

    public List<RateItem> getRates() {
        return rates;
    }
}
