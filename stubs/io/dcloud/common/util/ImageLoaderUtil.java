package io.dcloud.common.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the uni-app runtime's image loader set-up; the plug-in loads its images with Glide,
 * which sets itself up on first use, so this only logs.
 */
public final class ImageLoaderUtil {
    private static final String TAG = "ImageLoaderUtil";

    private ImageLoaderUtil() {
    }

    public static void initImageLoader(Context context) {
        Log.d(TAG, "initImageLoader");
    }

    public static void initImageLoaderL(Context context) {
        Log.d(TAG, "initImageLoaderL");
    }
}
