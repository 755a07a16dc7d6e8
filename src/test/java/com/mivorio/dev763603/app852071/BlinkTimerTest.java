/*
 * Checks BlinkTimer's ticks on the main looper's fake clock: two start calls and 1500 ms give
 * three runs of the Runnable, each on the main looper, and no run follows stop.
 */
package com.mivorio.dev763603.app852071;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
	@Test
	public void ticksEveryHalfSecondOnTheMainLooperUntilStopped() {
		final AtomicInteger ticks = new AtomicInteger();
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				ticks.incrementAndGet();
			}
		});
		timer.start();
		timer.start(); // a second start does not double the ticks
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// 1500 / 500 ms gives 3; a start that scheduled twice would give 6.
		assertEquals(3, ticks.get());
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks.get());
	}
}
