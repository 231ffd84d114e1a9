// Stand-in for the SIP stack's AuthInfo (org.linphone.core, not served): the credentials of one
// account, kept by the Core.
package org.linphone.core;

public class AuthInfo {
    final String username;
    final String domain;

    AuthInfo(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }
}
