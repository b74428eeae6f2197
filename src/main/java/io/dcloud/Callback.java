package io.dcloud;

import io.dcloud.common.adapter.util.Logger;

/**
 * What the runtime calls back once it has started the app that an InitTask launched.
 */
class Callback implements Runnable {
	/** The task that asked for the start. */
	private final InitTask initTask;

	Callback(InitTask initTask) {
		this.initTask = initTask;
	}

	@Override
	public void run() {
		Logger.d("Main_App", "runtime started");
	}
}
