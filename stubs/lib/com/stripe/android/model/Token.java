/*
 * Stand-in for the Stripe billing client's card token (com.stripe.android, not served here): the id
 * that PaymentActivity sends to the billing API.
 */
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
