package io.dcloud.common.adapter.util;

import android.content.Context;

/**
 * Stand-in for the uni-app runtime's device facts: initPath notes where the app keeps its files.
 */
public final class DeviceInfo {
    public static String appPath;

    private DeviceInfo() {
    }

    public static void initPath(Context context) {
        appPath = context.getFilesDir().getAbsolutePath();
    }
}
