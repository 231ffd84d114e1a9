/*
 * Robolectric tests of the card recharge screen. Rates from the billing API fill a list of credit
 * packages, and the first package is selected at once. Clicking another package updates the amount
 * and description. The add-credit dialog then starts PaymentOptions with the credits and the total
 * as extras. A second test recreates the activity and expects one child in the fragment holder.
 * The third serves two replies from an HttpServer, one with an empty rates array and one without
 * the field, and expects the fallback view in place of the list for each.
 */
package com.dalsano.mobile.dialer.activities.stripe;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardRechargeActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void ratesFromTheBillingApiLeadToPaymentOptions() throws Exception {
        backend.signIn("237670000001");
        CardRechargeActivity activity = Robolectric.buildActivity(CardRechargeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_top);
        BackendRule.await(() -> list.getAdapter() != null);
        // Three packages come back, with 500 at position 0 and 2500 at position 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("500", text(row(list, 0)));
        assertEquals("2500", text(row(list, 2)));
        // The first package is picked at once.
        assertEquals("500", text(activity.findViewById(R.id.tv_credit_amount)));
        assertEquals("0.01 USD", text(activity.findViewById(R.id.tv_credit_rate)));

        row(list, 2).performClick();
        assertEquals("2500", text(activity.findViewById(R.id.tv_credit_amount)));
        assertEquals("2500 credits, 20% cheaper", text(activity.findViewById(R.id.tv_credit_description)));

        activity.findViewById(R.id.tv_add_credit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2500 Acme Credits", text(dialog.findViewById(R.id.txtCredits)));
        // The dialog shows the package price, 20 USD, and a total of 20.5 USD; the total, not the
        // price, is what goes on as LocalPrice.
        assertEquals("20 USD", text(dialog.findViewById(R.id.txtPurchase_value)));
        assertEquals("20.5 USD", text(dialog.findViewById(R.id.txtTotal_value)));
        dialog.findViewById(R.id.layout_purchase).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentOptions.class.getName(), next.getComponent().getClassName());
        assertEquals("2500", next.getStringExtra("Credits"));
        assertEquals("20.5 USD", next.getStringExtra("LocalPrice"));
    }

    @Test
    public void aRecreatedScreenKeepsOneRatesFragment() throws Exception {
        backend.signIn("237670000001");
        ActivityController<CardRechargeActivity> screen = Robolectric.buildActivity(CardRechargeActivity.class).setup();
        BackendRule.await(() -> ((RecyclerView) screen.get().findViewById(R.id.recycler_top)).getAdapter() != null);
        // recreate destroys and rebuilds the activity; a fragment added again on each creation
        // would leave two children in the holder.
        screen.recreate();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.fragment_holder)).getChildCount());
    }

    @Test
    public void anEmptyOrMissingRateListShowsTheFallback() throws Exception {
        backend.signIn("237670000001");
        String[] replies = {"{\"success\":true,\"currency\":\"USD\",\"rates\":[]}", "{\"success\":true,\"currency\":\"USD\"}"};
        for (String reply : replies) {
            // Port 0 lets the system pick a free port, which is read back from getAddress to build
            // the base URL.
            HttpServer billing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every path gets the same reply: status 200, the JSON's byte length as content
            // length, then the body.
            billing.createContext("/", exchange -> {
                byte[] json = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, json.length);
                exchange.getResponseBody().write(json);
                exchange.close();
            });
            billing.start();
            // Set before the activity is built, so the rate request made during setup goes to this
            // server.
            AppConfig.billingBaseUrl = "http://127.0.0.1:" + billing.getAddress().getPort() + "/";
            try {
                CardRechargeActivity activity = Robolectric.buildActivity(CardRechargeActivity.class).setup().get();
                View fallback = activity.findViewById(R.id.scroll_horizontal);
                BackendRule.await(() -> fallback.getVisibility() == View.VISIBLE);
                assertEquals(View.GONE, activity.findViewById(R.id.recycler_top).getVisibility());
            } finally {
                // Stopping in finally frees the server even when the wait or an assertion fails.
                billing.stop(0);
            }
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, so the
     * row asked for must be on screen.
     */
    private static TextView row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(R.id.tv_credit_1);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
