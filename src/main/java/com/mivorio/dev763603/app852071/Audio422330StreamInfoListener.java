/*
 * Hands the stream info fetched for one item to Audio422048.showTrackInfo unchanged, null
 * included. onDialogResult differs from the other listeners' handlers: for codes -3 and -1 it
 * stores the string s itself, not the item's uri, in lastBadHtml.
 */
package com.mivorio.dev763603.app852071;

/**
 * Listener tied to one Audio422330 and the item whose track info was requested.
 * Its owner is Audio422048, whose helpers these repeat.
 */
final class Audio422330StreamInfoListener implements Downloader.Listener {
    final Audio422048 owner;
    final AudioItem item;

    Audio422330StreamInfoListener(Audio422048 audio422330$0, AudioItem audioItem) {
        this.owner = audio422330$0;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoRetrieved(StreamInfo streamInfo) {
        this.owner.showTrackInfo(item, streamInfo);
    }

    // Downloader.Listener has no error callback, so nothing calls this.
    public final void onDialogResult(String s, int i) {
        // Only results -3 and -1 store the string in lastBadHtml; every other result is ignored.
        switch (i) {
        case -3:
        case -1:
            this.owner.lastBadHtml = s;

        // Reached by falling through from -3 and -1 too; it only returns.
        default:
            return;
        }
    }
}
