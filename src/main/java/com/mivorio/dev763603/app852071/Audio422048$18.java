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
		// The request is over: its pending task and item are cleared.
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;

		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		// The scroll is reset; onPrepareDialog fills the views.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;

		this$0.showDialog( 2 );
	}
}
