package com.mivorio.dev763603.app852071;

/**
 * Replaces the pending dialog with the track info dialog, without extra details.
 */
final class Audio422040$18 implements Runnable
{
    final Audio422040 audio;
    final AudioItem item;

    Audio422040$18(Audio422040 audio,AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
	public final void run() {
        // Sets the same fields as the track info listener does for a null result, but calls
        // access$5500 before setting them instead of after showingTrackInfo.
        audio.removeDialog(3);
        Audio422040.access$5300(audio);
        Audio422040.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio422040.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
