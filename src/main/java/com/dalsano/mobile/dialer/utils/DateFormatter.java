package com.dalsano.mobile.dialer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text for the call history, and a way to run work on the main thread.
 */
public class DateFormatter {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** Formats epoch milliseconds with the pattern, in the locale of the context's configuration. */
    public static String formatDate(Context context, long millis, String pattern) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    /** Runs the task on the main thread (later, even when called from it). */
    public static void dispatch(Runnable task) {
        MAIN_HANDLER.post(task);
    }
}
