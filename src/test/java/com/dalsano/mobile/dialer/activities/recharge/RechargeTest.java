/*
 * Robolectric test of voucher recharge against the backend run by BackendRule. An empty voucher is
 * refused on the spot with a field error and no dialog. A good voucher shows a success dialog and
 * stores the new balance. A reused or unknown voucher shows the server's message in a toast while
 * the stored balance stays unchanged.
 */
package com.dalsano.mobile.dialer.activities.recharge;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsano.mobile.dialer.BackendRule;
import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void voucherShowsTheNewBalanceAndRefusalsShowTheServersMessage() throws Exception {
        backend.signIn("237670000001");
        Recharge activity = Robolectric.buildActivity(Recharge.class).setup().get();
        EditText voucher = activity.findViewById(R.id.edt_voucher);

        // Captured before the click so assertSame can prove the empty voucher opened no new
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals("Please Enter Valid Voucher", voucher.getError().toString());
        assertSame(before, ShadowDialog.getLatestDialog());

        voucher.setText("4444-5555-6666");
        activity.findViewById(R.id.btn_ok).performClick();
        // The wait looks for a dialog holding the balance view, not just any dialog, so an earlier
        // dialog cannot end it.
        BackendRule.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtBalanceValue) != null);
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals("30.00", ((TextView) success.findViewById(R.id.txtBalanceValue)).getText().toString());
        // The header shows "30" while the dialog and preferences hold "30.00", so the two are
        // formatted differently.
        assertEquals("30", ((TextView) activity.findViewById(R.id.text_balance)).getText().toString());
        assertEquals("30.00", new AppPreferences(activity).getBalance());
        success.findViewById(R.id.dialog_recharge_ok).performClick();

        // The voucher that just succeeded is sent again to get the already-used refusal; the
        // all-zero code gets the invalid-code one.
        String[][] refusals = {{"4444-5555-6666", "This voucher has already been used"}, {"0000-0000-0000", "Invalid voucher code"}};
        for (String[] refusal : refusals) {
            // Clearing toasts each round makes the wait see this attempt's toast rather than the
            // previous one.
            ShadowToast.reset();
            voucher.setText(refusal[0]);
            activity.findViewById(R.id.btn_ok).performClick();
            BackendRule.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("30.00", new AppPreferences(activity).getBalance());
    }
}
