package com.mivorio.dev763603.app852071;

/**
 * Same fields as a track without tags in Audio422032$17. Only title and description come from the
 * item, and every other field is blanked before showDialog(2).
 */
final class Audio422032$18
    implements Runnable
{
    Audio422032$18(Audio422163 audio3, AudioItem audioItem)
    {
        this$0 = audio3;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The fetch is over: its task and item are cleared.
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio422163 this$0;
    final AudioItem item;
}
