/*
 * Shows the track dialog for one item on Audio422131 without looked-up tags. Dialog 3 is removed,
 * the pending item and infoTask are cleared and the title blink is stopped. The fields are then
 * filled from the item's title and description, with the rest empty, before dialog 2 opens.
 */
package com.mivorio.dev763603.app852071;

final class Audio454856ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio422131 activity;

    Audio454856ShowTrackInfoRunnable(Audio422131 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingInfoItem = null;
        this.activity.infoTask = null;
        // Unlike TrackInfoReceiver, stopTitleBlink runs here before the fields are filled
        // and before showingTrackInfo is set.
        this.activity.stopTitleBlink();
        this.activity.trackInfoTitle = this.item.title;
        // No lookup result is used; only title and description come from the item.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
