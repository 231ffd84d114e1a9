package com.dalsano.mobile.dialer;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dalsano.mobile.dialer.views.AddressText;

import java.io.File;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;

/**
 * Holds the SIP core that LinphoneService creates and places calls through it.
 */
public class CoreManager {
    private static CoreManager instance;

    private final Context context;
    private final Core core;
    private boolean launchComplete;

    private CoreManager(Context context) {
        this.context = context.getApplicationContext();
        core = Factory.instance().createCore(new File(this.context.getFilesDir(), "sip-core.properties").getPath());
    }

    /** The core for this run of the service, with the accounts and call history kept by the last one. */
    static synchronized void create(Context context) {
        instance = new CoreManager(context);
    }

    static synchronized void destroy() {
        instance = null;
    }

    public static synchronized CoreManager getInstance() {
        return instance;
    }

    /** The core, or null while LinphoneService has not created it. */
    public static synchronized Core getCoreOrNull() {
        return instance == null ? null : instance.core;
    }

    public static Core getCore() {
        return getCoreOrNull();
    }

    /** The launcher is done: log once which account the core starts with. */
    public void onLaunchComplete() {
        if (!launchComplete) {
            launchComplete = true;
            ProxyConfig account = core.getDefaultProxyConfig();
            Log.i("CoreManager", "launch complete, account: "
                    + (account == null || account.getIdentityAddress() == null ? "none" : account.getIdentityAddress().asString()));
        }
    }

    /**
     * Calls what the address field holds: a SIP address as it is, a number as sip:number@domain of
     * the default account. Returns null, placing nothing, for an empty field or when no address
     * can be made.
     */
    public Call startOutgoingCall(AddressText addressText) {
        String typed = addressText.getText().toString().trim();
        if (typed.isEmpty()) {
            return null;
        }
        Address to = toSipAddress(typed, core.getDefaultProxyConfig());
        if (to == null) {
            Toast.makeText(context, R.string.sip_no_address, Toast.LENGTH_SHORT).show();
            return null;
        }
        if (addressText.getDisplayedName() != null) {
            to.setDisplayName(addressText.getDisplayedName());
        }
        return core.invite(to.asString());
    }

    static Address toSipAddress(String typed, ProxyConfig account) {
        Address address = Factory.instance().createAddress(typed);
        if (address != null || account == null || account.getDomain() == null) {
            return address;
        }
        return Factory.instance().createAddress("sip:" + typed + "@" + account.getDomain());
    }
}
