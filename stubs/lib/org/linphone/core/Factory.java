// Stand-in for the SIP stack's Factory (org.linphone.core, native, not served): creates the core,
// auth infos and parsed SIP addresses.
package org.linphone.core;

import java.io.File;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    /** The core keeps its accounts and call history in the file at configPath. */
    public Core createCore(String configPath) {
        return new Core(new File(configPath));
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, domain);
    }

    /** Parses "sip:user@host[:port][;params]", also inside "<...>"; null for text that is no SIP address. */
    public Address createAddress(String text) {
        return Address.parse(text);
    }
}
