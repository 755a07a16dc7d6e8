/*
 * Minutes are not capped at 59, so 3725000 ms gives "62:05", and partial seconds are dropped, so
 * 1999 gives "0:01".
 */
package com.mivorio.dev763603.app852071;

/** Formats a playback time for the player controls. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", such as 75000 as "1:15"; a negative time counts as 0 ("0:00"). */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int secondsOfMinute = seconds % 60;
		return (seconds / 60) + (secondsOfMinute < 10 ? ":0" : ":") + secondsOfMinute;
	}
}
