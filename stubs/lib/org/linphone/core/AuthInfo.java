// Stand-in for the SIP stack's AuthInfo (org.linphone.core, not served): the credentials of one
// account, kept in memory by the Core.
package org.linphone.core;

public class AuthInfo {
    private final String username;
    private final String domain;

    AuthInfo(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }
}
