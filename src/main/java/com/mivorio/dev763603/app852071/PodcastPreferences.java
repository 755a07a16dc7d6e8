/*
 * A static holder with no instances; getPlayerType returns the same constant whatever context it
 * is given.
 */
package com.mivorio.dev763603.app852071;

import android.content.Context;

/** The player settings the screens read when they start. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type to use; STREAM is the only one this app has. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
