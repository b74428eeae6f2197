package io.dcloud;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the uni-app runtime's statistics service: it logs each event instead of sending it.
 */
public final class AppStats {
    private AppStats() {
    }

    public static void onEvent(Context context, String appId, String event, Object data) {
        Log.d("AppStats", "event " + event + " appId=" + appId + " data=" + data);
    }
}
