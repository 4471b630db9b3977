package com.syrenor.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * The engine's side of the bridge that the store plug-ins use. The engine's GL thread is not part
 * of this project, so its tasks run on the main looper.
 */
public final class Apollo {
	private Apollo() {
	}

	public static void runOnGLThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
