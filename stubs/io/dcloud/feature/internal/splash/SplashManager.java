package io.dcloud.feature.internal.splash;

import android.util.Log;

/**
 * Stand-in for the uni-app runtime's splash screen: it logs the splash that starts.
 */
public final class SplashManager {
    private SplashManager() {
    }

    public static void start(String name) {
        Log.d("SplashManager", "start " + name);
    }
}
