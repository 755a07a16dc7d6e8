package com.mivorio.dev763603.app852071;

final class TrackInfoReadyListener implements TrackInfoCallback {
    final Audio422131 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio422131 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null info still shows dialog 2, with artist, album and year left blank.
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.displayProperDescription();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoViews();
        audio.showDialog(2);
    }
}
