// Stand-in for the SIP stack's CallLog (org.linphone.core, not served): the history entry of a call.
package org.linphone.core;

public class CallLog {
    private final Call.Dir dir;
    private final Address remoteAddress;
    private final long startDate;
    private final Call.Status status;
    private final int duration;

    CallLog(Call.Dir dir, Address remoteAddress, long startDate, Call.Status status, int duration) {
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.startDate = startDate;
        this.status = status;
        this.duration = duration;
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    /** Start of the call, in epoch milliseconds. */
    public long getStartDate() {
        return startDate;
    }

    public Call.Status getStatus() {
        return status;
    }

    /** Seconds the call was connected. */
    public int getDuration() {
        return duration;
    }
}
