// Stand-in for the SIP stack's TransportType (org.linphone.core, not served).
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls
}
