/*
 * Receives the stream info downloaded for one item and hands it to the Audio421162 owner's
 * showTrackInfo. A failed (null) download is recorded by the item's URI and passed on as
 * StreamInfo.empty(), so showTrackInfo never gets null from here.
 */
package com.mivorio.dev763603.app852071;

/**
 * Passes loaded stream info on to the owner, and keeps the failed item's URI when it could not
 * be loaded.
 */
final class Audio422064StreamInfoListener implements Downloader.Listener {

    private final Audio421162 owner;
    private final AudioItem item;

    Audio422064StreamInfoListener(Audio421162 showAudioListActivity, AudioItem audioItem) {
        this.owner = showAudioListActivity;
        this.item = audioItem;
    }

    // A null result is the failed download; lastBadHtml holds the failed item's URI, which
    // isNewBadHtml compares with.
    @Override
    public final void onStreamInfoRetrieved(StreamInfo chosenFile) {
        if (chosenFile == null) {
            owner.lastBadHtml = item.uri;
        }
        owner.showTrackInfo(item, chosenFile == null ? StreamInfo.empty() : chosenFile);
    }
}
