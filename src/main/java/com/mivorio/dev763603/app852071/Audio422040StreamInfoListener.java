/*
 * Item-bound Downloader listener for Audio422115: it records a failed lookup in lastBadHtml, then
 * forwards the result to showTrackInfo.
 */
package com.mivorio.dev763603.app852071;

/**
 * Receives stream info lookups for an audio item.
 */
final class Audio422040StreamInfoListener implements Downloader.Listener
{
    final Audio422115 audio;
    final AudioItem item;

    Audio422040StreamInfoListener(Audio422115 audio,AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
	public final void onStreamInfoRetrieved(StreamInfo streamInfo) {
		// A failed lookup comes as null (it came as status -3 or -1 with the page's HTML). The
		// item's uri is kept in lastBadHtml, as the screen's own listener does, so a repeat lookup
		// is skipped.
		if(streamInfo == null) {
			audio.lastBadHtml = item.uri;
		}
        // After a failure null is forwarded as is, so showTrackInfo receives null rather than an
        // empty StreamInfo.
        audio.showTrackInfo(item, streamInfo);
	}
}
