// Stand-in for the SIP stack's logger org.linphone.core.tools.Log (not served): writes to logcat.
package org.linphone.core.tools;

public class Log {
    private static final String TAG = "Linphone";

    public static void e(Object... objects) {
        StringBuilder text = new StringBuilder();
        Throwable error = null;
        for (Object o : objects) {
            if (o instanceof Throwable) {
                error = (Throwable) o;
            }
            text.append(o);
        }
        android.util.Log.e(TAG, text.toString(), error);
    }
}
