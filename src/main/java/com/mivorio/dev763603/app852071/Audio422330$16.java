package com.mivorio.dev763603.app852071;

/**
 * Listener tied to one Audio422330 and the item whose track info was requested.
 * Its owner is Audio422048, whose helpers these repeat.
 */
final class Audio422330$16 implements Downloader.Listener {
    final Audio422048 this$0;
    final AudioItem val$item;

    Audio422330$16(Audio422048 audio422330$0, AudioItem audioItem) {
        this.this$0 = audio422330$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onStreamInfoRetrieved(StreamInfo streamInfo) {
        this.this$0.showTrackInfo(val$item, streamInfo);
    }

    // Downloader.Listener has no error callback, so nothing calls this.
    public final void onDialogResult(String s, int i) {
        // Only results -3 and -1 store the string in lastBadHtml; every other result is ignored.
        switch (i) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = s;

        default:
            return;
        }
    }
}
