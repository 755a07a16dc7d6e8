/*
 * Handles a failed track info request on Audio422048. It drops dialog 3, nulls trackInfoTask and
 * pendingTrackItem, and then shows a long error toast.
 */
package com.mivorio.dev763603.app852071;

import android.widget.Toast;

final class Audio422048TrackInfoFailedRunnable implements Runnable {
	final Audio422048 owner;

	Audio422048TrackInfoFailedRunnable( Audio422048 audio422048 ) {
		super();
		owner = audio422048;
	}

	@Override public final void run() {
		owner.removeDialog( 3 );
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
