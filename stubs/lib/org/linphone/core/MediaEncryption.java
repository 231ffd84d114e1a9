// Stand-in for the SIP stack's MediaEncryption (org.linphone.core, not served).
package org.linphone.core;

public enum MediaEncryption {
    None, SRTP, ZRTP, DTLS
}
