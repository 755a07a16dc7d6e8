package com.mivorio.dev763603.app852071;

final class Audio422115$17
implements TrackInfoListener {
    final Audio422115 audio;
    final AudioItem item;

    Audio422115$17(Audio422115 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo leaves artist, album and year empty while title and description still
        // come from the item. access$5500 runs after the fields are filled, before dialog 2 shows.
        this.audio.removeDialog(3);
        Audio422115.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio422115.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio422115.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
