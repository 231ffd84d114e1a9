/*
 * Hosts the dialer and history fragments in one container and keeps a static reference to itself
 * so fragments can reach it; HistoryFragment, for one, calls selectMenu from its onResume to mark
 * its tab. Tab clicks swap the fragment in that container. The status bar and the history tab's
 * label read the SIP core through CoreManager.getCoreOrNull on each refresh, so both fall back to
 * the no-account text or a zero count while the service has not created the core. Logout wipes the
 * stored preferences and the core's accounts before restarting the log-in flow.
 */
package com.dalsano.mobile.dialer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.dalsano.mobile.dialer.activities.menu.MenuActivity;
import com.dalsano.mobile.dialer.activities.selectlogin.SelectLogin;
import com.dalsano.mobile.dialer.calllog.HistoryFragment;
import com.dalsano.mobile.dialer.data.AppPreferences;
import com.dalsano.mobile.dialer.fragments.DialerFragment;
import com.dalsano.mobile.dialer.fragments.FragmentType;

import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

/**
 * The main screen after log-in: the account or call in a status bar, the dialer and the call
 * history as two tabs, and a button to the menu.
 */
public class LinphoneActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer instance created before an older one is destroyed keeps its reference.
     */
    private static LinphoneActivity instance;

    /** A number handed over by the launching intent (tel: or sip: data), dialled once. */
    public String interceptedNumber;

    private TextView statusText, dialerTab, historyTab;

    /**
     * Null when no activity is alive; callers such as HistoryFragment check isInstantiated first.
     */
    public static LinphoneActivity instance() {
        return instance;
    }

    /**
     * Returns the same field as instance().
     */
    public static LinphoneActivity getInstance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linphone);
        instance = this;
        statusText = findViewById(R.id.status_text);
        dialerTab = findViewById(R.id.tab_dialer);
        historyTab = findViewById(R.id.tab_history);
        dialerTab.setOnClickListener(this);
        historyTab.setOnClickListener(this);
        findViewById(R.id.menu_button).setOnClickListener(this);

        Uri data = getIntent().getData();
        if (data != null && ("tel".equals(data.getScheme()) || "sip".equals(data.getScheme()))) {
            interceptedNumber = data.getSchemeSpecificPart();
        }
        // Only on a fresh start: after a configuration change the fragment manager restores the
        // shown fragment itself, and adding a dialer here would replace it.
        if (savedInstanceState == null) {
            show(new DialerFragment());
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_button) {
            startActivity(new Intent(this, MenuActivity.class));
        } else if (v.getId() == R.id.tab_history) {
            // Re-selecting the marked tab does nothing, so its fragment is kept; the selected
            // state comes from selectMenu.
            if (!historyTab.isSelected()) {
                show(new HistoryFragment());
            }
        } else if (!dialerTab.isSelected()) {
            show(new DialerFragment());
        }
    }

    private void show(Fragment fragment) {
        // replace drops whatever fragment the container holds, so one tab's fragment is shown at a
        // time; the tab state is set later through selectMenu, not here.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /** Marks the tab of the fragment on screen. */
    public void selectMenu(FragmentType type) {
        // Both tabs are set on every call, so one is marked for DIALER or HISTORY and neither for
        // any other type.
        dialerTab.setSelected(type == FragmentType.DIALER);
        historyTab.setSelected(type == FragmentType.HISTORY);
    }

    /** Shows the running call, else the default account, else that there is none. */
    public void updateStatusBar() {
        // Every read is null-checked because the core exists only between LinphoneService's
        // onCreate and onDestroy.
        Core core = CoreManager.getCoreOrNull();
        Call call = core == null ? null : core.getCurrentCall();
        ProxyConfig account = core == null ? null : core.getDefaultProxyConfig();
        if (call != null) {
            // A running call takes precedence over the account; the text shows the remote address
            // from the call's log.
            statusText.setText(getString(R.string.sip_in_call, call.getCallLog().getRemoteAddress().asString()));
        } else if (account != null && account.getIdentityAddress() != null) {
            statusText.setText(account.getIdentityAddress().asString());
        } else {
            statusText.setText(R.string.sip_no_account);
        }
    }

    /** The history tab counts the missed calls. */
    public void updateMenu() {
        int missed = 0;
        Core core = CoreManager.getCoreOrNull();
        // A missing core counts as an empty history, giving zero.
        for (CallLog log : core == null ? new CallLog[0] : core.getCallLogs()) {
            // Only incoming calls with Missed status count; an outgoing call that failed is not
            // counted.
            if (log.getDir() == Call.Dir.Incoming && log.getStatus() == Call.Status.Missed) {
                missed++;
            }
        }
        // With 3 missed calls the label is the formatted string with 3; with 0 it falls back to
        // the plain history label.
        historyTab.setText(missed == 0 ? getString(R.string.sip_history) : getString(R.string.sip_history_missed, missed));
    }

    /** There is no call screen: the status bar shows the running call. */
    public void goBackToCall() {
        updateStatusBar();
    }

    /** While a call runs, the dialer's call button transfers it. */
    public boolean isCallTransfer() {
        Core core = CoreManager.getCoreOrNull();
        // Counts every call the core holds, not only an active one.
        return core != null && core.getCallsNb() > 0;
    }

    public void addContact(String number) {
        // Opens the system's new-contact editor with the number filled in; nothing is saved unless
        // the user saves it there.
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startActivity(intent);
    }

    /** Clears what a logout push clears (FirebaseMessaging.logOut), then goes back to log-in. */
    public void logout() {
        AppPreferences prefs = new AppPreferences(this);
        prefs.setLoggedIn(false);
        prefs.clearAll();
        // Written after clearAll, so the clearing cannot undo it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("FCMRefresh", true).apply();
        Core core = CoreManager.getCoreOrNull();
        if (core != null) {
            // The default account is unset before accounts and credentials are removed, so the
            // core is left with no account to register with.
            core.setDefaultProxyConfig(null);
            core.clearAllAuthInfo();
            core.clearProxyConfig();
        }
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so back cannot return here
        // or to the menu.
        startActivity(new Intent(this, SelectLogin.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
