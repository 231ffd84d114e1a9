/*
 * Robolectric test of the rate-check screen against the backend run by BackendRule. After signing
 * in, it types a local number, presses OK, and reads either the rate line or a toast. The pick
 * helper opens the country picker dialog and clicks the entry whose text begins with the country
 * name followed by "|", which changes the dial code used from then on. The three checks share one
 * activity and run in order, so each depends on the country picked before it.
 */
package com.dalsano.mobile.dialer.activities.checkrate;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CheckRatesTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private CheckRates activity;

    @Test
    public void showsTheRateOfTheCodeSentOrTheServersRefusal() throws Exception {
        backend.signIn("237670000001");
        activity = Robolectric.buildActivity(CheckRates.class).setup().get();
        TextView rate = activity.findViewById(R.id.txt_rates_value);
        ((EditText) activity.findViewById(R.id.edt_phonenumber)).setText("670123456");

        // The default dial code, 237, has a rate.
        activity.findViewById(R.id.btn_ok).performClick();
        // The answer does not arrive within the click itself, so the rate is read only once its
        // view turns visible.
        BackendRule.await(() -> rate.getVisibility() == View.VISIBLE);
        assertEquals("0.085 USD/min", rate.getText().toString());

        // France (33) has none: the server's message.
        pick("France");
        activity.findViewById(R.id.btn_ok).performClick();
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No rate for +33", ShadowToast.getTextOfLatestToast());
        // The refusal also hides the rate that the previous check left visible.
        assertEquals(View.GONE, rate.getVisibility());

        // The United Kingdom's code goes out once it is picked.
        pick("United Kingdom");
        assertEquals("+44 -", ((TextView) activity.findViewById(R.id.txt_country)).getText().toString());
        activity.findViewById(R.id.btn_ok).performClick();
        BackendRule.await(() -> rate.getVisibility() == View.VISIBLE);
        assertEquals("0.020 USD/min", rate.getText().toString());
    }

    private void pick(String country) {
        activity.findViewById(R.id.linear_country).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_countries);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching on the name plus "|" means "France" matches only an entry such as
            // "France|…" and not a longer name that merely starts with it.
            if (((String) list.getAdapter().getItem(i)).startsWith(country + "|")) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Failing here keeps a missing country from silently leaving the previous dial code in
        // place.
        throw new AssertionError(country + " is not in the picker");
    }
}
