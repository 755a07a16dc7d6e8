package com.mivorio.dev763603.app852071;

final class Audio421123$17 implements TrackInfoListener
{

    Audio421123$17(Audio421123 audio421123, AudioItem audioitem)
    {
        super();
        outer = audio421123;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens.
        outer.removeDialog(3);
        Audio421123.access$5300(outer);
        // Title and description always come from the item, not from the track info.
        outer.trackInfoTitle = item.title;
        String s;
        String s1;
        String s2;
        // With no track info, artist, album and year become empty strings, never null.
        if(trackinfo != null)
            s = trackinfo.artist;
        else
            s = "";
        outer.trackInfoArtist = s;
        if(trackinfo != null)
            s1 = trackinfo.album;
        else
            s1 = "";
        outer.trackInfoAlbum = s1;
        if(trackinfo != null)
            s2 = trackinfo.year;
        else
            s2 = "";
        outer.trackInfoYear = s2;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio421123.access$5100(outer);
        // The flag is set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        Audio421123.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio421123 outer;
    final AudioItem item;
}
