package com.mivorio.dev763603.app852071;

/**
 * Passes a live stream's info, with the item it was fetched for, back to the activity.
 */
final class Audio422051ChosenFileListener implements Downloader.Listener {
final Audio422051 activity;
final AudioItem item;

Audio422051ChosenFileListener(Audio422051 activity, AudioItem item) { this.activity = activity; this.item = item; }

	/**
	 * Downloader reports a failed fetch as null, where an error code -3 or -1 came with the page.
	 * Only then is lastBadHtml set; other results leave it unchanged.
	 */
	@Override
	public final void onStreamInfoRetrieved(StreamInfo file) {
		if (file == null) {
			// lastBadHtml holds the uri that isNewHtml compares with, so a failed stream is not
			// fetched again.
			activity.lastBadHtml = item.uri;
		}
        activity.showTrackInfo(item, file);
    }
}
