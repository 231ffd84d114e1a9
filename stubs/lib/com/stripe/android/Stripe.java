/*
 * Stand-in for the card-token client of the Stripe billing service (com.stripe.android, not served
 * here): the members PaymentActivity calls. No billing account is reachable, so createToken answers
 * unpaid (onError) unless a test's own call to setPaying(true) lets it hand out a token.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    private static volatile boolean paying = false;

    private final Handler handler;

    public Stripe(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /** For tests only: true makes createToken hand out tokens, false answers unpaid again. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** Answers on the main thread, as the real client does. */
    public void createToken(final Card card, final String publishableKey, final TokenCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!paying) {
                    callback.onError(new IllegalStateException(
                            "Card payments are unavailable: the billing account is not paid"));
                } else {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
                }
            }
        });
    }
}
