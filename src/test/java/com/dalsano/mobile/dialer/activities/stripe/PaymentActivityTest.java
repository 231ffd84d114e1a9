/*
 * Robolectric test of the card payment form. Before each test it signs in, stores an app id and a
 * 5.00 balance, opens PaymentOptions for 500 credits at 5.25 USD, and follows its add-credit row
 * to PaymentActivity. The test presses done with each required field still empty to read its
 * error, then pays with a card number the form rejects, then with Stripe set not to pay, and
 * finally with Stripe and the backend both paying, which credits 500 and saves the card.
 * Stripe.setPaying is static, so the @After hook turns it off again for later tests.
 */
package com.dalsano.mobile.dialer.activities.stripe;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.stripe.android.Stripe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.dalsano.mobile.dialer.activities.stripe.PaymentOptionsTest.heading;
import static com.dalsano.mobile.dialer.activities.stripe.PaymentOptionsTest.message;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * The card number accepted in the last step; the field loop first types one that differs in
     * the final digit, which the form refuses.
     */
    private static final String VISA = "4242424242424242";

    @Rule
    public BackendRule backend = new BackendRule();

    private PaymentActivity activity;
    private AppPreferences prefs;

    @Before
    public void openTheCardForm() throws Exception {
        backend.signIn("237670000001");
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setAppId("dalsano-dialer");
        prefs.setBalance("5.00");
        Intent options = new Intent(RuntimeEnvironment.getApplication(), PaymentOptions.class)
                .putExtra("Credits", "500").putExtra("LocalPrice", "5.25 USD").putExtra("PageName", "Add Credits");
        PaymentOptions paymentOptions = Robolectric.buildActivity(PaymentOptions.class, options).setup().get();
        paymentOptions.findViewById(R.id.layout_addcredit).performClick();
        Intent form = shadowOf(paymentOptions).getNextStartedActivity();
        activity = Robolectric.buildActivity(PaymentActivity.class, form).setup().get();
    }

    @After
    public void unpaid() {
        Stripe.setPaying(false);
    }

    @Test
    public void addsACardAndPaysOnlyWhenBillingPays() throws Exception {
        // The form fields are static on PaymentFormFragment; the three arrays line up by index as
        // field, expected error and value then typed.
        EditText[] fields = {PaymentFormFragment.cardNumberField, PaymentFormFragment.cardMonthField,
                PaymentFormFragment.cardYearField, PaymentFormFragment.cvcField, PaymentFormFragment.nameField,
                PaymentFormFragment.addressField, PaymentFormFragment.cityField, PaymentFormFragment.zipCodeField};
        int[] errors = {R.string.enter_card_number, R.string.enter_card_ex, R.string.enter_year, R.string.enter_cvc,
                R.string.enter_name, R.string.enter_address, R.string.enter_city, R.string.enter_zip_code};
        String[] values = {"4242424242424241", "12", "2099", "123", "Ada Nkemelu", "1 Rue A", "Douala", "00237"};
        // Each round presses done with field i still empty, so the error shown must be that
        // field's, which also fixes the order the form checks them in.
        for (int i = 0; i < fields.length; i++) {
            done();
            assertEquals(activity.getString(errors[i]), message());
            assertEquals(activity.getString(errors[i]), fields[i].getError().toString());
            fields[i].setText(values[i]);
        }
        // "ada@" has no domain and must be refused before any payment is tried.
        PaymentFormFragment.emailField.setText("ada@");
        done();
        assertEquals(activity.getString(R.string.enter_email), message());
        PaymentFormFragment.emailField.setText("ada@example.test");

        // Paying with the number that ends in 1 brings the card-number refusal.
        pay(R.id.btnProceed);
        assertEquals("The card number that you entered is invalid", message());

        PaymentFormFragment.cardNumberField.setText(VISA);
        pay(R.id.btnProceed);
        assertEquals("Card payments are unavailable: the billing account is not paid", message());

        // Both switches must be on: Stripe for the card, the backend for crediting the purchase.
        Stripe.setPaying(true);
        backend.server().setPaying(true);
        pay(R.id.btnSaveAndProceed);
        // Success is known only from the dialog heading, so the wait polls it.
        BackendRule.await(() -> activity.getString(R.string.success).equals(heading()));
        assertEquals("500 credits added Transaction Id =TX000001", message());
        // The stored 5.00 plus the 500 credits gives 505.00.
        assertEquals("505.00", prefs.getBalance());
        // Save-and-proceed keeps the card number and the flag, as the string "true", in the
        // default shared preferences.
        SharedPreferences card = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(VISA, card.getString("CardNumber", null));
        assertEquals("true", card.getString("CardDetailsSaveInApp", null));
    }

    private void done() {
        activity.findViewById(R.id.btnPaymentDone).performClick();
    }

    /** Done, then the given button of the slid-up panel, then OK in the purchase confirmation. */
    private void pay(int button) throws Exception {
        // Done must first slide up the panel that holds both proceed buttons.
        done();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_popup).getVisibility());
        activity.findViewById(button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert), heading());
        confirm.findViewById(R.id.btnOk).performClick();
        // The wait ends when a dialog other than the confirmation shows with a heading, which is
        // the payment's result.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != confirm && heading() != null);
        // Idling a further second runs the delayed work that shows done again and hides the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPaymentDone).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_popup).getVisibility());
    }
}
