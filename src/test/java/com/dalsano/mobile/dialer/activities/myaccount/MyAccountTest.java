/*
 * Robolectric test that stores account details in AppPreferences, then checks the account screen
 * shows each value, with the balance to two decimals, and finishes on back.
 */
package com.dalsano.mobile.dialer.activities.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.data.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    @Test
    public void showsTheStoredAccountAndBackCloses() {
        // As sign-up, verification and number selection store them.
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setFirstName("Ada");
        prefs.setLastName("Ngono");
        prefs.setEmail("ada@example.com");
        prefs.setMobile("237670000001");
        // The mobile number is written twice and the screen must show 237670000002, so the later
        // write replaces the earlier one.
        prefs.setMobile("237670000002");
        prefs.setDidNumberContact("15550001111");
        // "10.456" must appear as "10.46", rounded to two decimals.
        prefs.setBalance("10.456");

        Activity screen = Robolectric.buildActivity(MyAccount.class).setup().get();

        assertEquals("Ada", text(screen, R.id.txt_first_name));
        assertEquals("Ngono", text(screen, R.id.txt_second_name));
        assertEquals("ada@example.com", text(screen, R.id.txt_email));
        assertEquals("237670000002", text(screen, R.id.txt_phonenumber));
        assertEquals("15550001111", text(screen, R.id.txt_didphonenumber));
        assertEquals("10.46", text(screen, R.id.text_balance));

        screen.findViewById(R.id.linear_back).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Shared lookup for the assertions: finds the view by id on the screen and returns its text as
     * a String.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
