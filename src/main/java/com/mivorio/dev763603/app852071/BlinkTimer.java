/*
 * Runs a callback on the main thread every 500 ms. Each tick runs the callback and then posts
 * itself again, so a single chain keeps going until stop() removes the pending post.
 */
package com.mivorio.dev763603.app852071;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread, from start() until stop(). */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable onTick) {
		tick = new Runnable() {
			@Override
			public void run() {
				onTick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** The first tick comes after one interval. Starting again restarts the interval. */
	public void start() {
		// Removing any pending tick first stops a second start() from adding a second chain, which
		// would tick twice per interval.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
