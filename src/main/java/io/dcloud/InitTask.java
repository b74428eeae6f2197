/*
 * Runnable that continues activity start-up: it sets up device paths and image loaders, logs a
 * start event, handles the launch intent, then passes a Callback wrapping this task to
 * MainActivity.runInit.
 */
package io.dcloud;

import android.os.Bundle;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.splash.SplashManager;

/**
 * 继续初始化任务
 */
class InitTask implements Runnable {
	private final Bundle bundle;
	private final MainActivity mainActivity;

	InitTask(MainActivity mainActivity, Bundle bundle) {
		this.mainActivity = mainActivity;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		DeviceInfo.initPath(mainActivity.that);
		ImageLoaderUtil.initImageLoader(mainActivity.that);
		ImageLoaderUtil.initImageLoaderL(mainActivity.that);
		AppStats.onEvent(mainActivity, null, "ba_pull", null);
		MainActivity.handleIntent(mainActivity, mainActivity.getIntent());

		// The tag uses whatever appId holds after handleIntent has run.
		mainActivity.logTag = "Main_Path_" + mainActivity.appId;
		SplashManager.start("Main_App");
		Logger.d(mainActivity.logTag, "onCreate appid=" + mainActivity.appId);

		// Called last, so runInit starts only after the set-up steps above.
		MainActivity.runInit(mainActivity, new Callback(this));
	}
}
