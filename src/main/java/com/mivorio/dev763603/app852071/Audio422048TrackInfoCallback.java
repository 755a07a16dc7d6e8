/*
 * Funnels both reader outcomes for one item into onTrackInfo, which ends Audio422048's pending
 * request, writes the track fields and shows dialog 2; onMetadata packs the tags into an array and
 * onError passes null.
 */
package com.mivorio.dev763603.app852071;

// Takes the tags of one item's track (title, album, artist, year); onError comes when the
// track could not be read.
final class Audio422048TrackInfoCallback implements TrackMetadataListener {
	final Audio422048 owner;
	final AudioItem item;

	Audio422048TrackInfoCallback( Audio422048 audio422048, AudioItem audioitem ) {
		super();
		owner = audio422048;
		item = audioitem;
	}

	@Override public final void onMetadata( String title, String album, String artist, String year ) {
		// The array order artist, album, year matches the indexes onTrackInfo reads; the title
		// argument is not packed.
		onTrackInfo( new String[] { artist, album, year } );
	}

	@Override public final void onError() {
		// null marks the failed read, and onTrackInfo then blanks the three tags itself.
		onTrackInfo( null );
	}

	/** trackInfo holds artist, album and year, or is null when there is no track info. */
	private void onTrackInfo( String[] trackInfo ) {
		// All fields are set and the views updated before dialog 2 opens, so it shows this item.
		owner.removeDialog( 3 );
		// The request is over: its pending task and item are cleared.
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackTitle = item.title;

		// With no track info, artist, album and year are blanked so values from an earlier track
		// don't show.
		if ( trackInfo != null ) {
			// Array entries are not null-checked: onMetadata("T", "B", "A", null) gives
			// trackArtist "A", trackAlbum "B" and trackYear null.
			owner.trackArtist = trackInfo[0];
			owner.trackAlbum = trackInfo[1];
			owner.trackYear = trackInfo[2];
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The scroll is reset; onPrepareDialog fills the views.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
