package moo.locker.core;

import android.util.Log;

/**
 * Lock-screen log lines. Both levels are written only while App.ENABLE_LOGGER is on (set by
 * Locker.enableLogger).
 */
public class Logger {
    private static final String TAG = "Locker";

    public static void d(String message) {
        if (App.ENABLE_LOGGER) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void e(String message) {
        if (App.ENABLE_LOGGER) {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
