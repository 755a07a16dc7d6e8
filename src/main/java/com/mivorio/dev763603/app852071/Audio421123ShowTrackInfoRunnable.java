/*
 * Opens Audio421123's track info dialog for one item without looked-up tags, writing the same
 * trackInfo fields as Audio421123TrackInfoCallback and ending the pending fetch first.
 */
package com.mivorio.dev763603.app852071;

final class Audio421123ShowTrackInfoRunnable implements Runnable
{

    Audio421123ShowTrackInfoRunnable(Audio421123 audio421123, AudioItem audioitem)
    {
        super();
        outer = audio421123;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This fallback opens the same dialog 2 as a successful lookup, filled only from the item.
        // Every other field is cleared to empty.
        outer.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every show starts with trackInfoScrollY at 0, whichever item was shown before.
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true while the dialog is being shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio421123 outer;
    final AudioItem item;
}
