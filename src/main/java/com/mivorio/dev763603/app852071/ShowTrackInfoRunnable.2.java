package com.mivorio.dev763603.app852071;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio454856 activity;

    ShowTrackInfoRunnable(Audio454856 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio454856.finishTrackInfoLookup(this.activity);
        // Unlike TrackInfoReceiver, prepareTrackInfoDialog runs here before the fields are filled
        // and before trackInfoVisible is set.
        Audio454856.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoSource = this.item.source;
        // No lookup result is used; only source and description come from the item.
        this.activity.trackInfoTitle = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio454856.updateTrackInfo(this.activity);
        this.activity.trackInfoVisible = true;
        this.activity.showDialog(2);
    }
}
