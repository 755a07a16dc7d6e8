package com.mivorio.dev763603.app852071;

final class TrackInfoReceiver implements TrackMetadataListener {
    final AudioItem item;
    final Audio422131 activity;

    TrackInfoReceiver(Audio422131 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.pendingInfoItem = null;
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A track without tags (or one that could not be read) still opens the dialog, with empty
        // artist, album and year.
        this.activity.trackInfoArtist = (artist != null) ? artist : "";
        this.activity.trackInfoAlbum = (album != null) ? album : "";
        this.activity.trackInfoYear = (year != null) ? year : "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo is set after the scroll reset and before stopTitleBlink.
        this.activity.showingTrackInfo = true;
        this.activity.stopTitleBlink();
        this.activity.showDialog(2);
    }
}
