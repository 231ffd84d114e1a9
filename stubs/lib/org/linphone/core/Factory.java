// Stand-in for the SIP stack's Factory (org.linphone.core, native, not served): creates the core,
// auth infos and parsed SIP addresses.
package org.linphone.core;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public Core createCore() {
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, domain);
    }

    /** Parses "sip:user@host[:port][;params]", also inside "<...>"; null for text that is no SIP address. */
    public Address createAddress(String text) {
        return Address.parse(text);
    }
}
