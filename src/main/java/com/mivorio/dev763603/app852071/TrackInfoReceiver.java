package com.mivorio.dev763603.app852071;

final class TrackInfoReceiver implements TrackInfoCallback {
    final AudioItem item;
    final Audio454856 activity;

    TrackInfoReceiver(Audio454856 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio454856.finishTrackInfoLookup(this.activity);
        this.activity.trackInfoSource = this.item.source;
        // A null result still opens the dialog, with empty title, artist and album.
        if (info != null) {
            this.activity.trackInfoTitle = info.title;
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
        } else {
            this.activity.trackInfoTitle = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio454856.updateTrackInfo(this.activity);
        // trackInfoVisible is set after updateTrackInfo and before prepareTrackInfoDialog.
        this.activity.trackInfoVisible = true;
        Audio454856.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
