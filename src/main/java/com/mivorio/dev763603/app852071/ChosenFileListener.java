package com.mivorio.dev763603.app852071;

final class ChosenFileListener implements Downloader.Listener {
    final Audio422131 audio;
    final AudioItem item;

    ChosenFileListener(Audio422131 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfoRetrieved(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    // Downloader.Listener reports no errors; nothing calls this.
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the stream's uri in audio.lastBad7Html. Every other
        // code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // lastBad7Html holds the uri of a stream that gave no info; isNewHtml compares it
                // with uris.
                audio.lastBad7Html = item.uri;
                break;
            default:
                break;
        }
    }
}
