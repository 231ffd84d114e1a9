// Stand-in for the SIP stack's Call (org.linphone.core, not served): one call and its log entry.
package org.linphone.core;

public class Call {
    public enum Dir { Outgoing, Incoming }

    public enum Status { Aborted, Missed }

    private final CallLog callLog;

    Call(CallLog callLog) {
        this.callLog = callLog;
    }

    public CallLog getCallLog() {
        return callLog;
    }
}
