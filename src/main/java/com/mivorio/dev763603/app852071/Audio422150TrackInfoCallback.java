package com.mivorio.dev763603.app852071;

final class Audio422150TrackInfoCallback implements TrackMetadataListener {
	Audio422150TrackInfoCallback(Audio422051 owner, AudioItem item) {
		super();
		audio = owner;
		this.item = item;
	}

	private final Audio422051 audio;
	private final AudioItem item;
	@Override
	public final void onMetadata(String title, String album, String artist, String year) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Fill in the track info
		audio.trackInfoArtist = artist;
		audio.trackInfoAlbum = album;
		audio.trackInfoYear = year;
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The dialog fields are filled in onPrepareDialog when showDialog runs
		// Display dialog
		audio.showingTrackInfo = true;
		// The scroll position is reset before the dialog opens.
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}

	/**
	 * A track that could not be read leaves artist, album and year as empty strings, so nothing
	 * from a previous track shows.
	 */
	@Override
	public final void onError() {
		onMetadata(null, "", "", "");
	}
}
