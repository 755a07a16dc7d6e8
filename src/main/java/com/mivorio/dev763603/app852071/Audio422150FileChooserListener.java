package com.mivorio.dev763603.app852071;

/**
 * Forwards a live stream's info for the given item to the owning screen. A failed fetch is kept as
 * the owner's last bad stream.
 */
final class Audio422150FileChooserListener implements Downloader.Listener {
	Audio422150FileChooserListener(Audio422051 owner, AudioItem item) {
		super();
		audio = owner;
		this.item = item;
	}

	final Audio422051 audio;
	final AudioItem item;
	@Override
	public final void onStreamInfoRetrieved(StreamInfo chosenFile) {
		// Downloader reports a failed fetch as null, where the neutral or positive button code came
		// with a message; only then is the item's uri stored in the owner's lastBadHtml, which
		// isNewHtml compares with.
		if (chosenFile == null) {
			audio.lastBadHtml = item.uri;
		}
		audio
				.showTrackInfo(item, chosenFile);
	}
}
