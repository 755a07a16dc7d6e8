/*
 * Turns the tags read for one item into Audio462728's track info dialog: it closes dialog 3, ends
 * the fetch, fills the trackInfo fields with blanks for missing tags and shows dialog 2.
 */
package com.mivorio.dev763603.app852071;

// Referenced classes of package com.mivorio.dev763603.app852071:
// Audio462728, AudioItem

final class Audio422045TrackInfoCallback
	implements TrackMetadataListener
{

	Audio422045TrackInfoCallback(Audio462728 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(String title, String album, String artist, String year)
	{
		// Dialog 3 is removed before dialog 2 is shown, whether or not info was found.
		audio.removeDialog(3);
        
		// The fetch is over: its task and item are cleared.
		audio.infoTask = null;
		audio.gettingTrackItem = null;
		
		// The title always comes from the item, whatever tags arrive.
		audio.trackInfoTitle = item.title;
		
		// A tag the track lacks becomes an empty string rather than null, overwriting values from
		// an earlier track.
		audio.trackInfoArtist = artist != null ? artist : "";
		audio.trackInfoAlbum = album != null ? album : "";
		audio.trackInfoYear = year != null ? year : "";
		// Example: artist "A", album null and year null give "A", "" and "", and the Shoutcast
		// field is blank either way.
		audio.trackInfoShoutcast = "";
		// The owner's dialog shows the item's description where this set showed its file.
		audio.trackInfoDescription = item.description;
        
		audio.trackInfoScrollY = 0;
			
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio462728 audio;
	final AudioItem item;
}
