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
        String s;
        String s1;
        String s2;
        // A tag the track lacks becomes an empty string, never null.
        if(artist != null)
            s = artist;
        else
            s = "";
        outer.trackInfoArtist = s;
        if(album != null)
            s1 = album;
        else
            s1 = "";
        outer.trackInfoAlbum = s1;
        if(year != null)
            s2 = year;
        else
            s2 = "";
        outer.trackInfoYear = s2;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio421123 outer;
    final AudioItem item;
}
