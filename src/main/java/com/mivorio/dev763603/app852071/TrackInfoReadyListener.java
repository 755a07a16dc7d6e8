package com.mivorio.dev763603.app852071;

final class TrackInfoReadyListener implements TrackMetadataListener {
    final Audio422131 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio422131 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(String title, String album, String artist, String year) {
        audio.removeDialog(3);
        audio.pendingInfoItem = null;
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A track without tags (or one that could not be read) still shows dialog 2, with
        // artist, album and year left blank.
        audio.trackInfoArtist = (artist != null) ? artist : "";
        audio.trackInfoAlbum = (album != null) ? album : "";
        audio.trackInfoYear = (year != null) ? year : "";

        // The shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.stopTitleBlink();
        audio.showDialog(2);
    }
}
