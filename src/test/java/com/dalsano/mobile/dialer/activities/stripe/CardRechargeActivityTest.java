package com.dalsano.mobile.dialer.activities.stripe;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        assertEquals("20 USD", text(dialog.findViewById(R.id.txtPurchase_value)));
        assertEquals("20.5 USD", text(dialog.findViewById(R.id.txtTotal_value)));
        dialog.findViewById(R.id.layout_purchase).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentOptions.class.getName(), next.getComponent().getClassName());
        assertEquals("2500", next.getStringExtra("Credits"));
        assertEquals("20.5 USD", next.getStringExtra("LocalPrice"));
    }

    private static TextView row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(R.id.tv_credit_1);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
