/*
 * Applies the tags read for one item's track to Audio422163's track-info fields and opens dialog 2
 * over them, after dialog 3 is removed and the pending fetch is cleared. Example: onMetadata("T",
 * null, "Band", "1999") gives album "", artist "Band", year "1999" and an empty Shoutcast, with
 * the title still taken from the item.
 */
package com.mivorio.dev763603.app852071;

final class Audio422163TrackInfoCallback
        implements TrackMetadataListener
{
    final Audio422163 activity;
    final com.mivorio.dev763603.app852071.AudioItem item;

    Audio422163TrackInfoCallback(Audio422163 activity, com.mivorio.dev763603.app852071.AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year)
    {
        // Dialog 3 and the loading indicator are closed before dialog 2 is shown.
        activity.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A tag the track lacks becomes an empty string. Title and description always come from
        // the item.
        activity.trackInfoArtist = (artist != null) ? artist : "";
        activity.trackInfoAlbum = (album != null) ? album : "";
        activity.trackInfoYear = (year != null) ? year : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A newly shown dialog starts at scroll position 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
