// Stand-in for the SIP stack's VideoActivationPolicy (org.linphone.core, not served): whether
// calls start with video.
package org.linphone.core;

public class VideoActivationPolicy {
    private final boolean automaticallyInitiate;

    VideoActivationPolicy(boolean automaticallyInitiate) {
        this.automaticallyInitiate = automaticallyInitiate;
    }

    public boolean getAutomaticallyInitiate() {
        return automaticallyInitiate;
    }
}
