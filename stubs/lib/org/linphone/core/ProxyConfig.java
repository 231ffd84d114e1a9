// Stand-in for the SIP stack's ProxyConfig (org.linphone.core, not served): one SIP account
// (identity, server address, route, expiry), kept by the Core.
package org.linphone.core;

public class ProxyConfig {
    private final Core core;
    private Address identityAddress;
    String serverAddr;
    String route;
    String dialPrefix;
    int expires = 3600;

    ProxyConfig(Core core) {
        this.core = core;
    }

    /** Starts a change of an account already added to the core; done() ends it and the core writes it. */
    public void edit() {
    }

    public void done() {
        core.save();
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

    public String getRoute() {
        return route;
    }

    public void setDialPrefix(String dialPrefix) {
        this.dialPrefix = dialPrefix;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }
}
