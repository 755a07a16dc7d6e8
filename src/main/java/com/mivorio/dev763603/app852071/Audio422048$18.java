package com.mivorio.dev763603.app852071;

final class Audio422048$18 implements Runnable {
	final Audio422048 this$0;
	final AudioItem val$item;
	Audio422048$18( Audio422048 audio422048, AudioItem audioitem ) {
		super();
		this$0 = audio422048;
		val$item = audioitem;
	}

	/**
	 * Shows the item's own title and description with every other field blanked.
	 */
	@Override public final void run() {
		this$0.removeDialog( 3 );
		// Mended: stopTrackInfoSpinner, which the owner does not have; its inline twin ends the
		// request by clearing the pending task and item.
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;

		// Mended: clearTrackInfoState dropped; the owner has no such member and its inline twin
		// (showTrackInfo with StreamInfo.empty()) has no step here.
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		// Mended: updateTrackInfoViews, which the owner does not have; at this point its inline
		// twin resets the scroll, and onPrepareDialog fills the views.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;

		this$0.showDialog( 2 );
	}
}
