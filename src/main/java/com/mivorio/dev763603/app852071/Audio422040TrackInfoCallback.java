/*
 * Both outcomes of reading one item's track for Audio422115 end in showDialog(2): onMetadata
 * writes the fields, and onError calls it with blank tags.
 */
package com.mivorio.dev763603.app852071;

/**
 * Fills the track info fields from the lookup, blanking artist, album and year when the track
 * could not be read, then replaces dialog 3 with dialog 2.
 */
final class Audio422040TrackInfoCallback implements TrackMetadataListener
{
    final Audio422115 audio;
    final AudioItem item;

    Audio422040TrackInfoCallback(Audio422115 audio,AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
	public final void onMetadata(String title, String album, String artist, String year) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // Tags are stored as given, so a null tag stays null.
        audio.trackInfoArtist = artist;
        audio.trackInfoAlbum  = album;
        audio.trackInfoYear   = year;
        // Cleared whether or not the track could be read.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // pendingTask is cleared first, and pendingItem only after the fields and flag are set.
        audio.pendingItem = null;
        audio.showDialog(2);
	}

	/** A track that could not be read blanks artist, album and year. */
	@Override
	public final void onError() {
		// The null title has no effect, since onMetadata takes the title from the item.
		onMetadata(null, "", "", "");
	}
}
