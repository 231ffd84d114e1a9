package com.dalsano.mobile.dialer.models.card;

import com.google.gson.annotations.SerializedName;

/**
 * The billing API's answer to deleting the saved card.
 */
public class CardDeleteResponse {

    @SerializedName("success")
    private boolean success;
    @SerializedName("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
