package com.mivorio.dev763603.app852071;

/**
 * Shows the track info dialog using only the item's own title and description. Artist, album, year
 * and shoutcast are left empty.
 */
final class Audio422150DefaultInfoRunnable implements Runnable {
	Audio422150DefaultInfoRunnable(Audio422150 owner, AudioItem item) {
		super();
		audio = owner;
		this.item = item;
	}

	final Audio422150 audio;
	final AudioItem item;
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio422150.resetTrackInfo(audio);
		Audio422150.stopTitleBlink(audio);
		// Use the item's own track info
		audio.trackTitle = item.title;
		audio.trackArtist =	audio.trackAlbum = audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// Prepare dialog fields
    	Audio422150.prepareTrackInfoDialog(audio);
		// Display dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
