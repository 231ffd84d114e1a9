/*
 * Robolectric test of the recharge history screen. It first makes two recharges through the
 * billing API client against the backend run by BackendRule: a card payment that saves the card
 * while the server pays, then a credit purchase while it does not. It then opens the screen and
 * checks each row's credits, transaction, balance, status text and status icon. The header balance
 * comes from the 505.00 stored in preferences and is shown as "505".
 */
package com.dalsano.mobile.dialer.activities.rechargeHistory;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.api.BillingService;
import com.dalsano.mobile.dialer.api.BillingServiceFactory;
import com.dalsano.mobile.dialer.data.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RechargeHistoryActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void listsTheRechargesMadeWithTheirOutcome() throws Exception {
        backend.signIn("237670000001");
        new AppPreferences(RuntimeEnvironment.getApplication()).setBalance("505.00");
        // A card payment that saves the card, then a purchase with that card that billing declines.
        BillingService billing = BillingServiceFactory.createService(RuntimeEnvironment.getApplication());
        // The server's paying switch decides the outcome: on for the card payment, so it succeeds,
        // off for the purchase, so billing declines it.
        backend.server().setPaying(true);
        billing.submitPayment("tok_1", "ada@example.test", "Ada", "1 Rue A", "Douala", "Douala", "00237", "CM", true,
                "237670000001", "dalsano-dialer", "500", "237650000001").execute();
        backend.server().setPaying(false);
        billing.purchaseCredits("dalsano-dialer", "237", "237670000001", 1000, "237650000001").execute();

        RechargeHistoryActivity activity = Robolectric.buildActivity(RechargeHistoryActivity.class).setup().get();
        assertEquals("505", text(activity.findViewById(R.id.text_balance)));
        RecyclerView list = activity.findViewById(R.id.recycler_recharge_history);
        // The adapter is set only once the history reply arrives.
        BackendRule.await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());

        // Position 0 is the paid card payment made first and position 1 the declined purchase, so
        // rows follow the order the recharges were made.
        View paid = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("500 credits", text(paid.findViewById(R.id.tv_buycredits)));
        assertEquals("Txnid:TX000001", text(paid.findViewById(R.id.tv_transactionId)));
        assertEquals("Balance: 505.00", text(paid.findViewById(R.id.tv_balance)));
        assertEquals("success", text(paid.findViewById(R.id.tv_recharge_status)));
        // getCreatedFromResId tells which drawable resource the status icon was loaded from:
        // ic_success here, ic_failure for the declined row.
        assertEquals(R.drawable.ic_success, shadowOf(((ImageView) paid.findViewById(R.id.img_state_status))
                .getDrawable()).getCreatedFromResId());
        View declined = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("1000 credits", text(declined.findViewById(R.id.tv_buycredits)));
        assertEquals("failure", text(declined.findViewById(R.id.tv_recharge_status)));
        assertEquals(R.drawable.ic_failure, shadowOf(((ImageView) declined.findViewById(R.id.img_state_status))
                .getDrawable()).getCreatedFromResId());

        // Back must finish the screen.
        activity.findViewById(R.id.linear_back).performClick();
        assertTrue(activity.isFinishing());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
