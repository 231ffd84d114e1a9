/*
 * Stand-in for the Stripe billing client's token callback (com.stripe.android, not served here):
 * the two answers PaymentActivity handles.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}
