package com.mivorio.dev763603.app852071;

final class Audio422032$17
    implements TrackMetadataListener
{
    Audio422032$17(Audio422163 audio3, AudioItem audioItem)
    {
        this$0 = audio3;
        item = audioItem;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year)
    {
        this$0.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // A tag the track lacks is blanked so values from an earlier item do not remain.
        // Shoutcast is always cleared, and the description always comes from the item.
        this$0.trackInfoArtist = (artist != null) ? artist : "";
        this$0.trackInfoAlbum = (album != null) ? album : "";
        this$0.trackInfoYear = (year != null) ? year : "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2).
        this$0.showDialog(2);
    }

    final Audio422163 this$0;
    final AudioItem item;
}
