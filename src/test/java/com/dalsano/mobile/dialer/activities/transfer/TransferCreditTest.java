/*
 * Checks the voucher top-up on the TransferCredit screen against the backend replacement after a
 * sign-in. It covers an empty field, a first use of a voucher and a second use of the same
 * voucher.
 */
package com.dalsano.mobile.dialer.activities.transfer;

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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TransferCreditTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void voucherRaisesTheBalanceOnceAndAnEmptyFieldIsRefused() throws Exception {
        backend.signIn("237670000001");
        TransferCredit activity = Robolectric.buildActivity(TransferCredit.class).setup().get();
        EditText voucher = activity.findViewById(R.id.edt_voucher);
        TextView balance = activity.findViewById(R.id.text_balance);

        // An empty field is refused on the screen itself: the error is set and no toast appears,
        // so no server answer was shown.
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals("Please Enter Valid OTP", voucher.getError().toString());
        assertNull(ShadowToast.getLatestToast());

        voucher.setText("1111-2222-3333");
        activity.findViewById(R.id.btn_ok).performClick();
        // The toast marks the server's answer, so waiting for it lets the balance checks run after
        // the update.
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("15.00", balance.getText().toString());
        assertEquals("15.00", new AppPreferences(activity).getBalance());

        // Without the reset, the await below would return at once on the earlier toast.
        ShadowToast.reset();
        voucher.setText("1111-2222-3333");
        activity.findViewById(R.id.btn_ok).performClick();
        BackendRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This voucher has already been used", ShadowToast.getTextOfLatestToast());
        assertEquals("15.00", balance.getText().toString());
    }
}
