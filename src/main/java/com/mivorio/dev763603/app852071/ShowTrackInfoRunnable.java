/*
 * Closes dialog 3, clears the pending info request and stops the title blink, then fills the track
 * info from the item alone, blanking artist, album, year and shoutcast, and shows dialog 2.
 */
package com.mivorio.dev763603.app852071;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio422131 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio422131 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingInfoItem = null;
        audio.infoTask = null;
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
