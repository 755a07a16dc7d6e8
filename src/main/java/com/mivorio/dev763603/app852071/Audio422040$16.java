package com.mivorio.dev763603.app852071;

/**
 * Receives stream info lookups for an audio item.
 */
final class Audio422040$16 implements StreamInfoLoader.AudioLoadListener
{
    final Audio422040 audio;
    final AudioItem item;

    Audio422040$16(Audio422040 audio,AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
	public final void onStreamInfo(StreamInfo streamInfo) {
        Audio422040.access$3300(audio, item, streamInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Keeps the HTML only for statuses -3 and -1. Any other status leaves lastBadHtml
		// unchanged.
		if(status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	}
}
