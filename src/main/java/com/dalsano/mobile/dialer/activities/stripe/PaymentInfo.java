/*
 * Immutable holder of one snapshot of the payment form: every field is final and set once by the
 * constructor, and each getter returns its field as stored. Text values arrive trimmed from
 * PaymentFormFragment, which builds a new instance on each edit.
 */
package com.dalsano.mobile.dialer.activities.stripe;

/**
 * The card and billing details typed into PaymentFormFragment. The expiry month and year are null
 * when their fields hold no number.
 */
public class PaymentInfo {

    private final String cardNumber;
    /**
     * Whatever number was typed, such as 13 or 0; no range is checked here.
     */
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private final String name;
    private final String email;
    private final String address;
    private final String city;
    private final String zipCode;
    /**
     * The ISO country code held by countryCode in PaymentFormFragment.
     */
    private final String country;

    public PaymentInfo(String cardNumber, Integer expMonth, Integer expYear, String cvc, String name,
                       String email, String address, String city, String zipCode, String country) {
        this.cardNumber = cardNumber;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.name = name;
        this.email = email;
        this.address = address;
        this.city = city;
        this.zipCode = zipCode;
        this.country = country;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getCvc() {
        return cvc;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCountry() {
        return country;
    }
}
