package com.mivorio.dev763603.app852071;

/**
 * Fills the track info fields from the lookup, blanking artist, album and year when it returns
 * null, then replaces dialog 3 with dialog 2.
 */
final class Audio422040$17 implements TrackInfoListener
{
    final Audio422040 audio;
    final AudioItem item;

    Audio422040$17(Audio422040 audio,AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio422040.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum  = trackInfo.album;
        	audio.trackInfoYear   = trackInfo.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum  = "";
        	audio.trackInfoYear   = "";
        }
        // Cleared whether or not trackInfo is null.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio422040.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio422040.access$5500(audio);
        audio.showDialog(2);
	}
}
