package com.mivorio.dev763603.app852071;

final class Audio422115$16
implements Downloader.AudioLoadListener {
    final Audio422115 audio;
    final AudioItem item;

    Audio422115$16(Audio422115 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        Audio422115.access$3300(this.audio, this.item, streamInfo);
    }

    @Override
    public final void onLoadError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml. Every other code is ignored.
        switch (code) {
            case -3: 
            case -1: {
                this.audio.lastBadHtml = html;
            }
        }
    }
}
