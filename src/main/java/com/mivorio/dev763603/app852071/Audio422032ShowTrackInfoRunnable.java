/*
 * Ends Audio422163's pending fetch and opens its track info dialog for one item from the item
 * alone, with no looked-up tags.
 */
package com.mivorio.dev763603.app852071;

/**
 * Same fields as a track without tags in Audio422032TrackInfoCallback. Only title and description come from the
 * item, and every other field is blanked before showDialog(2).
 */
final class Audio422032ShowTrackInfoRunnable
    implements Runnable
{
    Audio422032ShowTrackInfoRunnable(Audio422163 audio3, AudioItem audioItem)
    {
        owner = audio3;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset starts at 0 for every shown item.
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true while the dialog shows.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio422163 owner;
    final AudioItem item;
}
