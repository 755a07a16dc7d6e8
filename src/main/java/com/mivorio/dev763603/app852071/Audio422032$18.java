package com.mivorio.dev763603.app852071;

/**
 * Same fields as a null TrackInfo in Audio422032$17. Only title and description come from the
 * item, and every other field is blanked before showDialog(2).
 */
final class Audio422032$18
    implements Runnable
{
    Audio422032$18(Audio422032 audio3, AudioItem audioItem)
    {
        this$0 = audio3;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio422032.access$5300(this$0);
        Audio422032.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio422032.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio422032 this$0;
    final AudioItem item;
}
