/*
 * Wraps a runnable in a main-thread callback that posts itself again; start and stop both remove
 * any pending post first, so at most one chain is ever queued.
 */
package com.ralbeno.ost.drakulacantik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms, the first time 500 ms after start(), until
 * stop() is called.
 */
public class DelayedRunnable {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			// The next run is posted after runnable returns, so a stop() called from inside
			// runnable is followed by this post and repeating goes on.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public DelayedRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * Starts repeating; a call while already repeating starts the interval over.
	 */
	public void start() {
		handler.removeCallbacks(repeater);
		handler.postDelayed(repeater, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeater);
	}
}
