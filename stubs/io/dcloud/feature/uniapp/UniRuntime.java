package io.dcloud.feature.uniapp;

import android.app.Activity;
import android.widget.TextView;

/**
 * Stand-in for the uni-app runtime's start (the runtime is not served here): it shows a plain page
 * naming the app in the activity, then calls onStarted back.
 */
public final class UniRuntime {
    private UniRuntime() {
    }

    public static void start(Activity activity, String appId, Runnable onStarted) {
        TextView page = new TextView(activity);
        page.setText(appId);
        activity.setContentView(page);
        onStarted.run();
    }
}
