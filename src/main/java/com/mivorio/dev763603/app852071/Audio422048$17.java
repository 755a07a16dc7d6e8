package com.mivorio.dev763603.app852071;

// Takes the tags of one item's track (title, album, artist, year); onError comes when the
// track could not be read.
final class Audio422048$17 implements TrackMetadataListener {
	final Audio422048 this$0;
	final AudioItem val$item;

	Audio422048$17( Audio422048 audio422048, AudioItem audioitem ) {
		super();
		this$0 = audio422048;
		val$item = audioitem;
	}

	@Override public final void onMetadata( String title, String album, String artist, String year ) {
		onTrackInfo( new String[] { artist, album, year } );
	}

	@Override public final void onError() {
		onTrackInfo( null );
	}

	/** trackInfo holds artist, album and year, or is null when there is no track info. */
	private void onTrackInfo( String[] trackInfo ) {
		// All fields are set and the views updated before dialog 2 opens, so it shows this item.
		this$0.removeDialog( 3 );
		// The request is over: its pending task and item are cleared.
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackTitle = val$item.title;

		// With no track info, artist, album and year are blanked so values from an earlier track
		// don't show.
		if ( trackInfo != null ) {
			this$0.trackArtist = trackInfo[0];
			this$0.trackAlbum = trackInfo[1];
			this$0.trackYear = trackInfo[2];
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}

		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		// The scroll is reset; onPrepareDialog fills the views.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}
}
