package io.dcloud.common.adapter.util;

import android.util.Log;

/**
 * Stand-in for the uni-app runtime's logger: writes to logcat.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
