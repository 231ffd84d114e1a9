/*
 * Robolectric tests of the main dialer screen with a signed-in SIP account: the dial pad and erase
 * key, placing calls, the history tab, adding a contact and logging out. Before each test a
 * LinphoneService is created, the core from CoreManager gets one account with credentials as its
 * default, and LinphoneActivity is set up; the service is destroyed after. Helpers press dial-pad
 * keys by their labels, click a view and then drain the main looper, and lay out the history list
 * by hand so its rows exist as children.
 */
package com.dalsano.mobile.dialer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.mobile.dialer.activities.menu.MenuActivity;
import com.dalsano.mobile.dialer.activities.selectlogin.SelectLogin;
import com.dalsano.mobile.dialer.data.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinphoneActivityTest {
    private ServiceController<LinphoneService> service;
    private Core core;
    private LinphoneActivity activity;
    private EditText address;

    @Before
    public void loggedIn() {
        service = Robolectric.buildService(LinphoneService.class).create();
        core = CoreManager.getCore();
        ProxyConfig account = core.createProxyConfig();
        account.setIdentityAddress(Factory.instance().createAddress("sip:237650000001@sip.dalsano.test"));
        core.addProxyConfig(account);
        core.setDefaultProxyConfig(account);
        core.addAuthInfo(Factory.instance().createAuthInfo("237650000001", "", "123456", null, null, "sip.dalsano.test"));
        activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        // Runs whatever the activity posted during setup before any test looks at its views.
        shadowOf(Looper.getMainLooper()).idle();
        address = activity.findViewById(R.id.address);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Scans every row for a button labelled with each character in turn. A character with no key,
     * such as a letter, types nothing, and the looper is not idled between keys.
     */
    private void type(String keys) {
        ViewGroup numpad = activity.findViewById(R.id.numpad);
        for (char key : keys.toCharArray()) {
            for (int row = 0; row < numpad.getChildCount(); row++) {
                ViewGroup keysRow = (ViewGroup) numpad.getChildAt(row);
                for (int i = 0; i < keysRow.getChildCount(); i++) {
                    Button button = (Button) keysRow.getChildAt(i);
                    if (button.getText().toString().equals(String.valueOf(key))) {
                        button.performClick();
                    }
                }
            }
        }
    }

    /**
     * Idling after the click lets work the click posted to the main thread finish before
     * assertions.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests treat index 0 as the latest call; the history test below relies on that order
     * after several calls.
     */
    private String lastCalled() {
        return core.getCallLogs()[0].getRemoteAddress().asString();
    }

    @Test
    public void keysTypeEraseRemovesOneDigitCallPlacesItAndTheHistoryListsIt() {
        // Types 23767; erase removes the trailing 7, leaving 2376, which is then called on the
        // account's domain.
        type("23767");
        click(R.id.erase);
        assertEquals("2376", address.getText().toString());

        click(R.id.call);
        assertEquals(1, core.getCallLogs().length);
        assertEquals("sip:2376@sip.dalsano.test", lastCalled());

        click(R.id.tab_history);
        assertEquals(1, history().getChildCount());
        assertTrue(activity.findViewById(R.id.tab_history).isSelected());
    }

    /** The history tab's list, laid out (Robolectric draws nothing by itself). */
    private RecyclerView history() {
        RecyclerView list = activity.findViewById(R.id.history_list);
        // An exact 720x1280 measure and layout make the RecyclerView bind its rows. It is redone
        // on every call so the children reflect the adapter's current data.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private String rowText(int row, int id) {
        return ((TextView) history().getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void historyRowsShowTheNumberCallBackShowTheDetailAndDelete() {
        // Calls 111 and then 222, so the list shows 222 on top and 111 below it.
        for (String number : new String[]{"111", "222"}) {
            address.setText(number);
            click(R.id.call);
        }
        click(R.id.tab_history);
        assertEquals(2, history().getChildCount());
        assertEquals("222", rowText(0, R.id.sip_uri));
        assertEquals("111", rowText(1, R.id.sip_uri));
        ImageView icon = history().getChildAt(0).findViewById(R.id.icon);
        assertEquals(R.drawable.call_outgoing, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Calling back from the second row (111) adds a third log, which becomes the new top row.
        history().getChildAt(1).findViewById(R.id.contact_call).performClick();
        assertEquals("sip:111@sip.dalsano.test", lastCalled());
        assertEquals(3, history().getChildCount());
        assertEquals("111", rowText(0, R.id.sip_uri));

        // The top row is 111, called twice by now, and its detail dialog lists 2 entries.
        history().getChildAt(0).findViewById(R.id.detail).performClick();
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, detail.getListView().getAdapter().getCount());
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!detail.isShowing());

        // Rows are 111 (new), 222 and 111 (old); deleting index 2 leaves two logs. A long press on
        // row 1 then removes 222, leaving only 111.
        history().getChildAt(2).findViewById(R.id.txt_delete).performClick();
        assertEquals(2, core.getCallLogs().length);
        assertEquals(2, history().getChildCount());
        assertTrue(history().getChildAt(1).performLongClick());
        assertEquals("111", rowText(0, R.id.sip_uri));
        assertEquals(1, history().getChildCount());
    }

    @Test
    public void anEmptyAddressPlacesNothing() {
        // The address is empty after setup, so pressing call adds no log.
        click(R.id.call);
        assertEquals(0, core.getCallLogs().length);
    }

    @Test
    public void addContactOpensTheInsertScreenWithTheNumber() {
        type("555");
        View addContact = activity.findViewById(R.id.add_contact);
        assertTrue(addContact.isEnabled());
        addContact.performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("555", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void logOutFromTheMenuClearsPreferencesAndAccountsAndShowsLogIn() {
        AppPreferences prefs = new AppPreferences(activity);
        // Both values are set first so that clearing them on log out can be observed.
        prefs.setLoggedIn(true);
        prefs.setAccessToken("token");
        click(R.id.menu_button);
        // The menu button only starts MenuActivity; the test builds the menu from that started
        // intent in order to click inside it.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        menu.findViewById(R.id.linear_logout).performClick();
        assertTrue(!prefs.isLoggedIn() && prefs.getAccessToken() == null);
        assertEquals(0, core.getProxyConfigList().length);
        assertNull(core.getDefaultProxyConfig());
        assertEquals(SelectLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Log out finishes both the menu and the main screen.
        assertTrue(menu.isFinishing() && activity.isFinishing());
    }

    @Test
    public void eraseLongPressClearsAndEraseOnNothingDoesNothing() {
        type("123");
        assertTrue(activity.findViewById(R.id.erase).performLongClick());
        assertEquals("", address.getText().toString());
        // Erase on empty text leaves it empty instead of failing.
        click(R.id.erase);
        assertEquals("", address.getText().toString());
    }

    @Test
    public void aSipAddressIsCalledAsItIsAndANumberNeedsAnAccount() {
        // The logged remote address has no angle brackets but keeps the port and transport.
        address.setText("<sip:bob@example.org:5070;transport=tcp>");
        click(R.id.call);
        assertEquals("sip:bob@example.org:5070;transport=tcp", lastCalled());

        // With no default account, a bare number gets no address: the log count stays 1 and a
        // sip_no_address toast is shown.
        core.setDefaultProxyConfig(null);
        address.setText("123");
        click(R.id.call);
        assertEquals(1, core.getCallLogs().length);
        assertEquals(activity.getString(R.string.sip_no_address), ShadowToast.getTextOfLatestToast());
    }
}
