/*
 * Robolectric tests of the menu screen. They check that the stored balance is shown to two
 * decimals, that each row starts its own activity, that back finishes the menu, and that the about
 * row leads to a screen showing the version.
 */
package com.dalsano.mobile.dialer.activities.menu;

import android.content.Intent;
import android.widget.TextView;

import com.dalsano.mobile.dialer.R;
import com.dalsano.mobile.dialer.activities.about.About;
import com.dalsano.mobile.dialer.activities.checkrate.CheckRates;
import com.dalsano.mobile.dialer.activities.myaccount.MyAccount;
import com.dalsano.mobile.dialer.activities.notification.MessageNotification;
import com.dalsano.mobile.dialer.activities.rechargeHistory.RechargeHistoryActivity;
import com.dalsano.mobile.dialer.activities.stripe.PaymentMethodActivity;
import com.dalsano.mobile.dialer.activities.transfer.TransferCredit;
import com.dalsano.mobile.dialer.data.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void theBalanceIsShownFormattedAndEachRowOpensItsScreen() {
        // Stored as "12.3456" and expected as "12.35", so the menu rounds to two decimal places.
        new AppPreferences(RuntimeEnvironment.getApplication()).setBalance("12.3456");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("12.35", ((TextView) menu.findViewById(R.id.text_balance)).getText().toString());

        // Each pair holds a row's view id and the activity class its click must start.
        Object[][] rows = {
                {R.id.relative_recharge, PaymentMethodActivity.class},
                {R.id.relative_recharge_history, RechargeHistoryActivity.class},
                {R.id.relative_transfer_credit, TransferCredit.class},
                {R.id.relative_check_rate, CheckRates.class},
                {R.id.relative_notification, MessageNotification.class},
                {R.id.relative_my_account, MyAccount.class},
                {R.id.relative_about, About.class}};
        for (Object[] row : rows) {
            menu.findViewById((Integer) row[0]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each iteration sees
            // only the one started by its own click.
            Intent opened = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), opened.getComponent().getClassName());
        }
        menu.findViewById(R.id.linear_back).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.relative_about).performClick();
        // About is built from the very intent the menu started, so it gets whatever extras the
        // menu put on it.
        About about = Robolectric.buildActivity(About.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
    }
}
