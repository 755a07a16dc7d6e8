package com.mivorio.dev763603.app852071;

import android.content.Context;

/** The user's playback preferences that the screens read when they start. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type; this build has no setting for it, so it is always {@link PlayerType#STREAM}. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
