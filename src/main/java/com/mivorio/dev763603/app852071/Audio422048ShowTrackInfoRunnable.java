/*
 * Fallback for Audio422048 that ends the pending track info request and opens dialog 2 for one
 * item, writing the same track fields as Audio422048TrackInfoCallback does after a failed read.
 */
package com.mivorio.dev763603.app852071;

final class Audio422048ShowTrackInfoRunnable implements Runnable {
	final Audio422048 owner;
	final AudioItem item;
	Audio422048ShowTrackInfoRunnable( Audio422048 audio422048, AudioItem audioitem ) {
		super();
		owner = audio422048;
		item = audioitem;
	}

	/**
	 * Shows the item's own title and description with every other field blanked.
	 */
	@Override public final void run() {
		owner.removeDialog( 3 );
		// The request is over: its pending task and item are cleared.
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The scroll is reset; onPrepareDialog fills the views.
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2), so the flag is true while the dialog shows.
		owner.showingTrackInfo = true;

		owner.showDialog( 2 );
	}
}
