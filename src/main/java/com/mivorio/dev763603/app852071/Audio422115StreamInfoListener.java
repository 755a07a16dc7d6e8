/*
 * Forwards the stream info fetched for one item to Audio422115.showTrackInfo, first recording the
 * item's uri in lastBadHtml when the result is null.
 */
package com.mivorio.dev763603.app852071;

final class Audio422115StreamInfoListener
implements Downloader.Listener {
    final Audio422115 audio;
    final AudioItem item;

    Audio422115StreamInfoListener(Audio422115 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoRetrieved(StreamInfo streamInfo) {
        // Downloader reports a failed lookup as null, where an error code -3 or -1 came with the
        // page text. As in the screen's own listener, the stream's uri is kept in lastBadHtml, so
        // the next request skips the lookup.
        if (streamInfo == null) {
            this.audio.lastBadHtml = this.item.uri;
        }
        // A null result reaches showTrackInfo as null; it is not swapped for StreamInfo.empty().
        this.audio.showTrackInfo(this.item, streamInfo);
    }
}
