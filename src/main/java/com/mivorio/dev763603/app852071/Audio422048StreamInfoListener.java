/*
 * One listener per item for Audio422048; the result goes to showTrackInfo with no null check.
 */
package com.mivorio.dev763603.app852071;

// Forwards the stream info that Downloader retrieved for one item to the owner's track-info dialog.
final class Audio422048StreamInfoListener implements Downloader.Listener {
	/**
	 * Final, so the listener reports for the same item for its whole life.
	 */
	final Audio422048 owner;
	final AudioItem item;

	Audio422048StreamInfoListener( Audio422048 audio422048, AudioItem audioitem ) {
		super();
		owner = audio422048;
		item = audioitem;
	}

	@Override public final void onStreamInfoRetrieved( StreamInfo streamInfo ) {
		// The stream info is forwarded with the item this listener was created for.
		owner.showTrackInfo( item, streamInfo );
	}

	/**
	 * Only codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
	 * Downloader.Listener has no error callback, so nothing calls this.
	 */
	public final void onStatus( String statusMessage, int errorCode ) {
		switch ( errorCode ) {
			case -3:
			case -1:
				// Unlike the uri-keeping listeners, this stores the message itself: onStatus("x",
				// -1) sets lastBadHtml to "x", while onStatus("x", 0) leaves it.
				owner.lastBadHtml = statusMessage;
				break;
			default:
				break;
		}
	}
}
