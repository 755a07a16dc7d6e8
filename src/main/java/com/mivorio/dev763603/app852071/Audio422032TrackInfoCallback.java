/*
 * Turns the tags read for one item into Audio422163's track info dialog: it closes dialog 3, ends
 * the fetch, fills the trackInfo fields and shows dialog 2.
 */
package com.mivorio.dev763603.app852071;

final class Audio422032TrackInfoCallback
    implements TrackMetadataListener
{
    Audio422032TrackInfoCallback(Audio422163 audio3, AudioItem audioItem)
    {
        owner = audio3;
        item = audioItem;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year)
    {
        owner.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        owner.pendingTask = null;
        owner.pendingItem = null;
        // The title is item.title whatever the tags hold.
        owner.trackInfoTitle = item.title;
        // A tag the track lacks is blanked so values from an earlier item do not remain.
        // Shoutcast is always cleared, and the description always comes from the item.
        owner.trackInfoArtist = (artist != null) ? artist : "";
        owner.trackInfoAlbum = (album != null) ? album : "";
        owner.trackInfoYear = (year != null) ? year : "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Example: artist "A", album null and year null give trackInfoArtist "A", trackInfoAlbum
        // "" and trackInfoYear "".
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2).
        owner.showDialog(2);
    }

    final Audio422163 owner;
    final AudioItem item;
}
