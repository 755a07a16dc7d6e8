/*
 * Fallback for Audio422115: ends the pending fetch and opens dialog 2 for one item, filling the
 * trackInfo fields from the item's title and description alone.
 */
package com.mivorio.dev763603.app852071;

/**
 * Replaces the pending dialog with the track info dialog, without extra details.
 */
final class Audio422040ShowTrackInfoRunnable implements Runnable
{
    final Audio422115 audio;
    final AudioItem item;

    Audio422040ShowTrackInfoRunnable(Audio422115 audio,AudioItem item)
    {
        this.audio=audio;
        this.item=item;
    }

    @Override
	public final void run() {
        // Sets the same fields as the track info listener does for an unreadable track, but drops
        // the pending item before setting them instead of after showingTrackInfo.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll starts at 0 on every show.
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is true while the dialog shows.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
