/*
 * Closes out an Audio462728 track-info request that yields no tags. Dialog 3 is removed, infoTask
 * and gettingTrackItem are cleared, the fields are set from the item, and dialog 2 opens in
 * track-info mode at scroll position 0.
 */
package com.mivorio.dev763603.app852071;

/**
 * Opens dialog 2 with only the item's title and description. All other track fields are blank.
 */
final class Audio462728ShowTrackInfoRunnable
    implements Runnable
{

    Audio462728ShowTrackInfoRunnable(Audio462728 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        activity.infoTask = null;
        activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Raised after every field is set and just before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio462728 activity;
    final AudioItem item;
}
