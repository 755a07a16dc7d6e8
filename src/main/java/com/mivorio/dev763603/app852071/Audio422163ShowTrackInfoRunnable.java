/*
 * Opens dialog 2 on Audio422163 for an item when no tags are used. Dialog 3 goes and the pending
 * task and item are cleared. The title and description come from the item and every other field is
 * an empty string, so nothing from an earlier track shows.
 */
package com.mivorio.dev763603.app852071;

final class Audio422163ShowTrackInfoRunnable
        implements Runnable
{
    final Audio422163 activity;
    final com.mivorio.dev763603.app852071.AudioItem item;

    Audio422163ShowTrackInfoRunnable(Audio422163 activity, com.mivorio.dev763603.app852071.AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description, as onMetadata does for a track
     * without tags.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A newly shown dialog starts at scroll position 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
