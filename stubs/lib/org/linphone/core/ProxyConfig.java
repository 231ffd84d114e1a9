// Stand-in for the SIP stack's ProxyConfig (org.linphone.core, not served): one SIP account
// (identity, server address, route, expiry), kept in memory by the Core.
package org.linphone.core;

public class ProxyConfig {
    private Address identityAddress;
    private String serverAddr;
    private String route;
    private String dialPrefix;
    private int expires = 3600;
    private boolean editing;

    ProxyConfig() {
    }

    /** Starts a change of an account already added to the core; done() ends it. */
    public void edit() {
        editing = true;
    }

    public void done() {
        if (!editing) {
            throw new IllegalStateException("done() without edit()");
        }
        editing = false;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    /** The identity's domain, null without an identity. */
    public String getDomain() {
        return identityAddress == null ? null : identityAddress.getDomain();
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setDialPrefix(String dialPrefix) {
        this.dialPrefix = dialPrefix;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }
}
