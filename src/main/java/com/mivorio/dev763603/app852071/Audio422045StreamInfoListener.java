/*
 * Bound to one Audio462728 and one item; onStreamInfoRetrieved hands Downloader's result to
 * showTrackInfo unchanged, while onDialogResult may record the item's uri in lastBadHtml.
 */
package com.mivorio.dev763603.app852071;

// Referenced classes of package com.mivorio.dev763603.app852071:
// Downloader, Audio462728, AudioItem, StreamInfo

final class Audio422045StreamInfoListener
	implements Downloader.Listener
{

	/**
	 * Bound to one item, so the stream info is passed back to the activity with that item.
	 */
	Audio422045StreamInfoListener(Audio462728 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	// Downloader.Listener reports no errors; nothing calls this.
	public final void onDialogResult(String filter, int result)
	{
		// only the positive and neutral buttons keep the entered text
		if (result != -3 && result != -1)
			return;
		else
		{
			// Any other result leaves lastBadHtml unchanged. lastBadHtml holds the uri of a stream
			// that gave no info; it is compared with uris.
			audio.lastBadHtml = item.uri;
			// Reached only for result -1 or -3; for example, -2 returns at the first test.
			return;
		}
	}

	@Override
	public final void onStreamInfoRetrieved(StreamInfo info)
	{
		// There is no null check here; info goes to showTrackInfo as received.
		audio.showTrackInfo(item, info);
	}

	final Audio462728 audio;
	final AudioItem item;
}
