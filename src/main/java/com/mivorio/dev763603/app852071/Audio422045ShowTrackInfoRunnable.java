/*
 * Opens Audio462728's track info dialog for one item without looked-up tags, ending the fetch and
 * writing the trackInfo fields that Audio422045TrackInfoCallback also writes.
 */
package com.mivorio.dev763603.app852071;

// Referenced classes of package com.mivorio.dev763603.app852071:
// Audio462728, AudioItem

final class Audio422045ShowTrackInfoRunnable
	implements Runnable
{

	Audio422045ShowTrackInfoRunnable(Audio462728 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same end state as a null result in the track info callback: dialog 2 opens with only
		// title and description filled in.
		audio.removeDialog(3);
		// The fetch is over: its task and item are cleared.
		audio.infoTask = null;
		audio.gettingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		// The owner's dialog shows the item's description where this set showed its file.
		audio.trackInfoDescription = item.description;
		// The scroll starts at 0 for every shown item.
		audio.trackInfoScrollY = 0;
			
		// Set before showDialog(2), so the flag is true while the dialog shows.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio462728 audio;
	final AudioItem item;
}
