package com.mivorio.dev763603.app852071;

/**
 * Shows the track info dialog using only the item's own title and description. Artist, album, year
 * and shoutcast are left empty.
 */
final class Audio422150DefaultInfoRunnable implements Runnable {
	Audio422150DefaultInfoRunnable(Audio422051 owner, AudioItem item) {
		super();
		audio = owner;
		this.item = item;
	}

	final Audio422051 audio;
	final AudioItem item;
	@Override
	public final void run() {
		audio.removeDialog(3);
		// The lookup is over: its task and item are dropped
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoScrollY = 0;
		// Use the item's own track info
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist =	audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The dialog fields are filled in onPrepareDialog when showDialog runs
		// Display dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
