package com.mivorio.dev763603.app852071;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is cleared so
 * nothing from a previous track remains.
 */
final class Audio422330$18 implements Runnable {
    final Audio422330 this$0;
    final AudioItem val$item;

    Audio422330$18(Audio422330 audio422330$0, AudioItem audioItem) {
        this.this$0 = audio422330$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.updatePlayPauseButtons();
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
