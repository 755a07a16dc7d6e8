package com.mivorio.dev763603.app852071;

final class Audio454866$17 implements TrackInfoCallback {
    final Audio454866 owner;
    final AudioItem item;

    Audio454866$17(Audio454866 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both never show at once.
        owner.removeDialog(3);
        // Reset first so no field from an earlier track carries over.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, whatever trackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
