package com.mivorio.dev763603.app852071;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is cleared so
 * nothing from a previous track remains.
 * Mended: the owner is Audio422048 (Audio422330 is not rebuilt), whose fields are trackTitle ...
 * trackDescription.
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
        // Mended: stopBlinking here stands for the owner's end of the request (its inline twin
        // clears the pending task and item), not for its blink timer.
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        // Mended: updatePlayPauseButtons() dropped; the owner's takes the playing state, and the
        // inline twin (showTrackInfo with StreamInfo.empty()) has no step here.
        this.this$0.trackTitle = val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = val$item.description;
        // Mended: refreshTrackInfoViews; at this point the inline twin resets the scroll, and
        // onPrepareDialog fills the views.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
