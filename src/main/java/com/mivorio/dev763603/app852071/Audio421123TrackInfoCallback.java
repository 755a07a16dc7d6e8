/*
 * Receives the tags read for one item's track and turns them into Audio421123's track info dialog:
 * it closes dialog 3, ends the pending fetch, fills the trackInfo fields and shows dialog 2.
 */
package com.mivorio.dev763603.app852071;

final class Audio421123TrackInfoCallback implements TrackMetadataListener
{

    Audio421123TrackInfoCallback(Audio421123 audio421123, AudioItem audioitem)
    {
        super();
        outer = audio421123;
        item = audioitem;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year)
    {
        // Dialog 3 is removed before dialog 2 opens.
        outer.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        // Title and description always come from the item, not from the track info.
        outer.trackInfoTitle = item.title;
        // A tag the track lacks becomes an empty string, never null.
        outer.trackInfoArtist = (artist != null) ? artist : "";
        outer.trackInfoAlbum = (album != null) ? album : "";
        outer.trackInfoYear = (year != null) ? year : "";
        // Cleared on every call so no earlier value stays.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Example: artist null, album "X" and year null give trackInfoArtist "", trackInfoAlbum
        // "X" and trackInfoYear "".
        outer.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio421123 outer;
    final AudioItem item;
}
