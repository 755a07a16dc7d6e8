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
		Audio422048.stopTrackInfoSpinner( this$0 );

		// The state is cleared before the fields are filled here, whereas the track-info callback
		// clears it after updating the views.
		Audio422048.clearTrackInfoState( this$0 );
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio422048.updateTrackInfoViews( this$0 );
		this$0.showingTrackInfo = true;

		this$0.showDialog( 2 );
	}
}
