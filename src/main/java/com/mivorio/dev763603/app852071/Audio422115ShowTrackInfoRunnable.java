/*
 * Shows dialog 2 on Audio422115 for one item without any looked-up tags. Dialog 3 is removed and
 * the pending task and item are cleared. Only the item's title and description are kept, while
 * artist, album, year and Shoutcast are set to empty strings.
 */
package com.mivorio.dev763603.app852071;

final class Audio422115ShowTrackInfoRunnable
implements Runnable {
    final Audio422115 audio;
    final AudioItem item;

    Audio422115ShowTrackInfoRunnable(Audio422115 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This fills the same fields as a track that could not be read, except the pending item
        // is dropped before the fields are set.
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
