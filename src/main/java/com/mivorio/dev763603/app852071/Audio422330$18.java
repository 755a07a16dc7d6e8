package com.mivorio.dev763603.app852071;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is cleared so
 * nothing from a previous track remains.
 * Its owner is Audio422048, whose helpers these repeat.
 */
final class Audio422330$18 implements Runnable {
    final Audio422048 this$0;
    final AudioItem val$item;

    Audio422330$18(Audio422048 audio422330$0, AudioItem audioItem) {
        this.this$0 = audio422330$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The request is over: its pending task and item are cleared.
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackTitle = val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = val$item.description;
        // The scroll is reset; onPrepareDialog fills the views.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
