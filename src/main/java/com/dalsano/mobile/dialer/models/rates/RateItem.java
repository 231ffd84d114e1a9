/*
 * Gson target for one package: each field is filled by reflection from the JSON key named in its
 * annotation.
 */
package com.dalsano.mobile.dialer.models.rates;

import com.google.gson.annotations.SerializedName;

/**
 * One recharge package of the billing API's rate list.
 */
public class RateItem {

    /**
     * A key absent from the JSON leaves its number at 0 or 0.0 and description at null, so a zero
     * price can mean a missing value.
     */
    @SerializedName("rate")
    private double rate;
    @SerializedName("credits")
    private int credits;
    @SerializedName("description")
    private String description;
    @SerializedName("purchase_price")
    private double purchasePrice;
    @SerializedName("total_price")
    private double totalPrice;

    public double getRate() {
        return rate;
    }

    public int getCredits() {
        return credits;
    }

    public String getDescription() {
        return description;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public double getTotalPrice() {
        return totalPrice;
    }
}
