/*
 * Receives the tags read for one item's track and applies them to Audio462728 the way the tagless
 * runnable does, except that artist, album and year come from the tags. Example: onMetadata("T",
 * "Album", null, "1987") gives album "Album", artist "" and year "1987".
 */
package com.mivorio.dev763603.app852071;

/**
 * Fills the activity's track info fields from the result and opens dialog 2.
 */
final class Audio462728TrackInfoCallback
    implements TrackMetadataListener
{

    Audio462728TrackInfoCallback(Audio462728 activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year)
    {
        // Removed before any field changes, so dialog 3 is gone when dialog 2 opens.
        activity.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        activity.infoTask = null;
        activity.gettingTrackItem = null;
        // The title parameter is never read.
        activity.trackInfoTitle = item.title;
        // A tag the track lacks leaves artist, album or year as an empty string rather than a
        // stale value.
        activity.trackInfoArtist = artist != null ? artist : "";
        activity.trackInfoAlbum = album != null ? album : "";
        activity.trackInfoYear = year != null ? year : "";
        // Always cleared here. The description comes from the item, not from the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio462728 activity;
    final AudioItem item;
}
