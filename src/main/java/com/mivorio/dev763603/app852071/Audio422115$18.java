package com.mivorio.dev763603.app852071;

final class Audio422115$18
implements Runnable {
    final Audio422115 audio;
    final AudioItem item;

    Audio422115$18(Audio422115 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This fills the same fields as a null TrackInfo, except access$5500 runs before the
        // fields are set.
        this.audio.removeDialog(3);
        Audio422115.access$5300(this.audio);
        Audio422115.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio422115.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
