/*
 * Sends one item's downloaded stream info on to Audio421162.showTrackInfo. A failed download is
 * recorded by the item's URI and replaced by StreamInfo.empty(), so that call never gets null from
 * here.
 */
package com.mivorio.dev763603.app852071;

/**
 * Listener for the stream info loaded as track info for one item.
 */
final class Audio454866StreamInfoListener implements Downloader.Listener {
    final Audio421162 owner;
    final AudioItem item;

    Audio454866StreamInfoListener(Audio421162 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // A null result is the failed download; lastBadHtml holds the failed item's URI, which
    // isNewBadHtml compares with.
    @Override
    public void onStreamInfoRetrieved(StreamInfo chosenFile) {
        if (chosenFile == null) {
            owner.lastBadHtml = item.uri;
        }
        owner.showTrackInfo(item, chosenFile == null ? StreamInfo.empty() : chosenFile);
    }
}
