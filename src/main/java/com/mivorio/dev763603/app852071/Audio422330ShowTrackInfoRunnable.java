/*
 * Used when Audio422048 shows an item's track info without any looked-up tags. The run clears
 * trackInfoTask and pendingTrackItem, fills trackTitle and trackDescription from the item, blanks
 * the four other fields and opens dialog 2 in track-info mode.
 */
package com.mivorio.dev763603.app852071;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is cleared so
 * nothing from a previous track remains.
 * Its owner is Audio422048, whose helpers these repeat.
 */
final class Audio422330ShowTrackInfoRunnable implements Runnable {
    final Audio422048 owner;
    final AudioItem item;

    Audio422330ShowTrackInfoRunnable(Audio422048 audio422330$0, AudioItem audioItem) {
        this.owner = audio422330$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 appears.
        this.owner.removeDialog(3);
        // The request is over: its pending task and item are cleared.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackTitle = item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = item.description;
        // The scroll is reset; onPrepareDialog fills the views.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
