package com.mivorio.dev763603.app852071;

final class Audio422150TrackInfoCallback implements TrackInfoCallback {
	Audio422150TrackInfoCallback(Audio422150 owner, AudioItem item) {
		super();
		audio = owner;
		this.item = item;
	}

	private final Audio422150 audio;
	private final AudioItem item;
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio422150.resetTrackInfo(audio);
		audio.trackTitle = item.title;
		// Fill in the track info, if any
		if (result != null) {
			audio.trackArtist = result.artist;
			audio.trackAlbum = result.album;
			audio.trackYear = result.year;
		} else {
			// A null result leaves artist, album and year as empty strings, so nothing from a
			// previous track shows.
			audio.trackArtist =	audio.trackAlbum = audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Prepare dialog fields
    	Audio422150.prepareTrackInfoDialog(audio);
		// Display dialog
		audio.showingTrackInfo = true;
		// The title blink is stopped before the dialog opens.
		Audio422150.stopTitleBlink(audio);
		audio.showDialog(2);
	}
}
