package com.mivorio.dev763603.app852071;

final class Audio422048$17 implements TrackInfoCallback {
	final Audio422048 this$0;
	final AudioItem val$item;

	Audio422048$17( Audio422048 audio422048, AudioItem audioitem ) {
		super();
		this$0 = audio422048;
		val$item = audioitem;
	}

	@Override public final void onTrackInfo( TrackInfo trackInfo ) {
		// All fields are set and the views updated before dialog 2 opens, so it shows this item.
		this$0.removeDialog( 3 );
		Audio422048.stopTrackInfoSpinner( this$0 );
		this$0.trackTitle = val$item.title;

		// With no track info, artist, album and year are blanked so values from an earlier track
		// don't show.
		if ( trackInfo != null ) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}

		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio422048.updateTrackInfoViews( this$0 );
		this$0.showingTrackInfo = true;
		Audio422048.clearTrackInfoState( this$0 );

		this$0.showDialog( 2 );
	}
}
