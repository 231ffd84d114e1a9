/*
 * Drives the PaymentOptions screen against the backend replacement that BackendRule starts, after
 * signing a registered number in. Card state is written straight into the default preferences, and
 * the screen is opened with a fixed purchase of 500 credits at 5.25 USD. The rows are then
 * clicked, and outcomes are read from the latest dialog, the started activity, the preferences and
 * the stored balance. Network results are awaited by idling the main looper, where the billing
 * client's callbacks run.
 */
package com.dalsano.mobile.dialer.activities.stripe;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.api.BillingServiceFactory;
import com.dalsano.mobile.dialer.data.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The application's default preferences, which hold the keys CardNumber, CardDetailsSaveInApp
     * and CardDetailsSaveInStripe; saveCard writes them and the assertions read them back.
     */
    private final SharedPreferences cardPrefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private AppPreferences prefs;

    @Before
    public void signIn() throws Exception {
        backend.signIn("237670000001");
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setAppId("dalsano-dialer");
        prefs.setBalance("5.00");
    }

    @Test
    public void paysWithTheSavedCardOnlyWhenTheServerHoldsItAndBillingPays() throws Exception {
        saveCard("true", "true");
        PaymentOptions activity = open("Add Credits");
        assertEquals("x-4242", text(activity.findViewById(R.id.txt_visanumber)));

        // With payments on but no card stored on the server, the saved-card purchase is refused
        // with the server's own message.
        backend.server().setPaying(true);
        buyWithSavedCard(activity);
        assertEquals("No card is stored for this account", message());

        // The card is stored while payments are still on; payments are then switched off, so the
        // next purchase is declined and the balance stays 5.00.
        storeCardOnServer();
        backend.server().setPaying(false);
        buyWithSavedCard(activity);
        assertEquals(activity.getString(R.string.error_occurred), heading());
        assertEquals("Payment declined: card payments are not active", message());
        assertEquals("5.00", prefs.getBalance());

        backend.server().setPaying(true);
        buyWithSavedCard(activity);
        assertEquals(activity.getString(R.string.success), heading());
        assertEquals("500 credits added Transaction Id =TX000003", message());
        assertEquals("1005.00", prefs.getBalance());
    }

    @Test
    public void deletesTheSavedCard() throws Exception {
        backend.server().setPaying(true);
        storeCardOnServer();
        saveCard("true", "true");
        PaymentOptions activity = open("Add Credits");

        // With the card saved under both flags on this page, the add row offers deletion first; OK
        // asks the server to delete, and the delete dialog appears once the answer is handled.
        activity.findViewById(R.id.layout_addcredit).performClick();
        assertEquals(activity.getString(R.string.add_card), heading());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        BackendRule.await(() -> activity.getString(R.string.delete).equals(heading()));
        assertEquals("Your card has been deleted", message());
        assertEquals("false", cardPrefs.getString("CardDetailsSaveInApp", null));
        assertEquals("", cardPrefs.getString("CardNumber", null));
    }

    /** A card payment that saves the card on the server, as the card form's save-and-pay does. */
    private static void storeCardOnServer() throws Exception {
        // execute runs the call synchronously on the test thread, so the request has been answered
        // before the method returns; the response itself is not checked.
        BillingServiceFactory.createService(RuntimeEnvironment.getApplication()).submitPayment("tok_1", "ada@example.test",
                "Ada", "1 Rue A", "Douala", "Douala", "00237", "CM", true, "237670000001", "dalsano-dialer", "500",
                "237650000001").execute();
    }

    @Test
    public void savedCardBranches() throws Exception {
        // No card: no card row, and adding one goes to the card form with the purchase.
        PaymentOptions activity = open("Add Credits");
        assertEquals(View.GONE, activity.findViewById(R.id.layout_cards).getVisibility());
        Intent form = addCard(activity);
        assertEquals("500", form.getStringExtra("Credits"));
        assertEquals("5.25 USD", form.getStringExtra("LocalPrice"));
        assertEquals("Add Credits", form.getStringExtra("PageName"));
        assertTrue(activity.isFinishing());

        // Without a page name the form gets "".
        assertEquals("", addCard(open(null)).getStringExtra("PageName"));

        // A card saved in the app only: shown, but neither payable nor in the way of a new one.
        saveCard("true", "false");
        activity = open("Add Credits");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_cards).getVisibility());
        activity.findViewById(R.id.layout_cards).performClick();
        // Null is checkable only because open reset the dialog record, so any dialog this click
        // opened would show up here.
        assertNull(ShadowDialog.getLatestDialog());
        addCard(activity);

        // Saved under both flags, during payment set-up: not payable, and adding offers deletion.
        saveCard("true", "true");
        activity = open("PaymentSetUp");
        activity.findViewById(R.id.layout_cards).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.layout_addcredit).performClick();
        assertEquals(activity.getString(R.string.existing_card), message());

        // The server holds no card (404): the local one is forgotten all the same, without a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The deletion goes over the network, so the test waits for the flag to flip rather than
        // for a dialog.
        BackendRule.await(() -> "false".equals(cardPrefs.getString("CardDetailsSaveInStripe", null)));
        assertEquals("", cardPrefs.getString("CardNumber", null));
        // Null means the latest dialog has no heading view, so no result dialog followed the
        // prompt.
        assertNull(heading());
    }

    private PaymentOptions open(String pageName) {
        // Clearing the dialog record makes getLatestDialog see only dialogs of the screen opened
        // here.
        ShadowDialog.reset();
        // These two values reappear in the form's extras and in the confirmation text, for example
        // "about_purchase 500 credits worth 5.25 USD".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentOptions.class)
                .putExtra("Credits", "500").putExtra("LocalPrice", "5.25 USD");
        if (pageName != null) {
            intent.putExtra("PageName", pageName);
        }
        return Robolectric.buildActivity(PaymentOptions.class, intent).setup().get();
    }

    /**
     * Consumes the next started activity, so each call sees only the activity its own click
     * started.
     */
    private static Intent addCard(PaymentOptions activity) {
        activity.findViewById(R.id.layout_addcredit).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void saveCard(String inApp, String inStripe) {
        cardPrefs.edit().putString("CardNumber", "4242424242424242").putString("CardDetailsSaveInApp", inApp)
                .putString("CardDetailsSaveInStripe", inStripe).commit();
    }

    /**
     * The confirmation must show the purchase before OK. Afterwards the wait ends only when a
     * different dialog with a heading has replaced it, meaning the billing answer has been
     * handled.
     */
    private void buyWithSavedCard(PaymentOptions activity) throws Exception {
        activity.findViewById(R.id.layout_cards).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about_purchase) + " 500 credits " + activity.getString(R.string.worth)
                + " 5.25 USD", message());
        confirm.findViewById(R.id.btnOk).performClick();
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != confirm && heading() != null);
    }

    static String heading() {
        return dialogText(R.id.txtHeading);
    }

    static String message() {
        return dialogText(R.id.txtMessage);
    }

    /**
     * Returns null when no dialog has been shown since the last reset, or when the latest one
     * lacks the view.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
