// Stand-in for the SIP stack's PayloadType (org.linphone.core, not served): an audio codec the
// core offers, which can be enabled or disabled.
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private boolean enabled;

    PayloadType(String mimeType, boolean enabled) {
        this.mimeType = mimeType;
        this.enabled = enabled;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }
}
