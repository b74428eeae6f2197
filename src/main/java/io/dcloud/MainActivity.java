package io.dcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.android.HelloH5.BuildConfig;

import io.dcloud.feature.uniapp.UniRuntime;

/**
 * 启动页：InitTask 完成初始化后把本页交给 uni-app 运行时
 */
public class MainActivity extends FragmentActivity {
	/** This activity, as the Context that the runtime's helpers take. */
	final Context that = this;
	/** The app to run: the launch intent's "appid", else this app's own id. */
	String appId = BuildConfig.APPLICATION_ID;
	String logTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new InitTask(this, savedInstanceState).run();
	}

	static void handleIntent(MainActivity mainActivity, Intent intent) {
		String appId = intent.getStringExtra("appid");
		if (appId != null) {
			mainActivity.appId = appId;
		}
	}

	/**
	 * Hands the activity and its appId to the runtime, which calls callback back once it has started.
	 */
	static void runInit(MainActivity mainActivity, Callback callback) {
		UniRuntime.start(mainActivity, mainActivity.appId, callback);
	}
}
