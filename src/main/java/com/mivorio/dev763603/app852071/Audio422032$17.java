package com.mivorio.dev763603.app852071;

final class Audio422032$17
    implements TrackInfoCallback
{
    Audio422032$17(Audio422032 audio3, AudioItem audioItem)
    {
        this$0 = audio3;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio422032.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier item do
        // not remain. Shoutcast is always cleared, and the description always comes from the item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio422032.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio422032.access$5500(this$0);
        // showingTrackInfo is set before showDialog(2).
        this$0.showDialog(2);
    }

    final Audio422032 this$0;
    final AudioItem item;
}
